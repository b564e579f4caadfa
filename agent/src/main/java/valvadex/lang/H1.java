/*
 * Declares a single-argument callback that may throw, as MeteringUtil.search uses.
 */
package valvadex.lang;

public interface H1<T> {

	void process(T t) throws Exception;
}
