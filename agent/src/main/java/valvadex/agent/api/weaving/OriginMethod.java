package valvadex.agent.api.weaving;

public class OriginMethod {

	/**
	 * The weaver turns each call into a call of the original method with the woven method's own
	 * arguments; it gives the original's result, or null for void.
	 */
	public static Object call() {
		return null;
	}
}
