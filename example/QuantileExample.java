import valvadex.agent.proxy.IQuantile;
import valvadex.agent.proxy.IQuantileMain;
import valvadex.xtra.quantile.QuantileMain;

/**
 * Records the response times given on the command line and prints their quantiles.
 */
public class QuantileExample {

	public static void main(String[] args) {
		IQuantileMain q = new QuantileMain().create();
		for (String a : args) {
			q.put(Integer.parseInt(a));
		}
		IQuantile r = q.getAndReset();
		double[] v = r.getQuantiles(0.5, 0.9, 0.99);
		System.out.println("sampling=" + q.isSampling() + " p50=" + v[0] + " p90=" + v[1] + " p99=" + v[2] + " bytes="
				+ r.getBytes().length);
	}
}
