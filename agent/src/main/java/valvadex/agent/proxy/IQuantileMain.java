/*
 * Declares a time recorder with snapshot, reset, sampling flag and factory.
 */
package valvadex.agent.proxy;

public interface IQuantileMain {

	void put(int time);

	IQuantile getAndReset();

	IQuantile get();

	boolean isSampling();

	IQuantileMain create();
}
