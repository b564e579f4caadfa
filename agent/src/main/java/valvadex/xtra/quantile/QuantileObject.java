/*
 * Read-only wrapper over one sketch that serializes it compactly and answers rank queries.
 */
package valvadex.xtra.quantile;

import org.apache.datasketches.quantiles.UpdateDoublesSketch;

import valvadex.agent.proxy.IQuantile;

class QuantileObject implements IQuantile {
	UpdateDoublesSketch sketch;

	public QuantileObject(UpdateDoublesSketch sketch) {
		this.sketch = sketch;
	}

	public byte[] getBytes() {
		return sketch.compact().toByteArray();
	}

	public double getQuantile(double rank) {
		// An empty sketch answers 0 instead of being queried.
		if (sketch.isEmpty())
			return 0;
		return sketch.getQuantile(rank);
	}

	public double[] getQuantiles(double... rank) {
		// In the empty case, ranks {0.5, 0.9} give {0.0, 0.0}, one zero per requested rank.
		if (sketch.isEmpty())
			return new double[rank.length];
		return sketch.getQuantiles(rank);
	}
}
