/*
 * Declares a quantile snapshot: serialized bytes and quantiles by rank.
 */
package valvadex.agent.proxy;

public interface IQuantile {

	byte[] getBytes();

	double getQuantile(double rank);

	double[] getQuantiles(double... rank);
}
