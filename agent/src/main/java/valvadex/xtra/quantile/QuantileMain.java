/*
 * Feeds every put value into a quantile sketch under the object lock and returns QuantileObject
 * views of it; getAndReset ends one interval by swapping in an empty sketch.
 */
package valvadex.xtra.quantile;

import org.apache.datasketches.quantiles.DoublesSketchBuilder;
import org.apache.datasketches.quantiles.UpdateDoublesSketch;

import valvadex.agent.Configure;
import valvadex.agent.proxy.IQuantile;
import valvadex.agent.proxy.IQuantileMain;

public class QuantileMain implements IQuantileMain {
	UpdateDoublesSketch sketch = new DoublesSketchBuilder().build();
	Configure conf = Configure.getInstance();

	public void put(int time) {
		synchronized (this) {
			sketch.update(time);
		}
	}

	@Override
	public IQuantile getAndReset() {
		synchronized (this) {
			// Swapping inside the lock means no put can land in the returned sketch after the
			// handoff.
			UpdateDoublesSketch oldSketch = sketch;
			sketch = new DoublesSketchBuilder().build();
			return new QuantileObject(oldSketch);
		}
	}

	@Override
	public IQuantile get() {
		// Wraps the live sketch without resetting it, so later puts still change what this view
		// reports.
		return new QuantileObject(sketch);
	}

	@Override
	public boolean isSampling() {
		return false;
	}

	public IQuantileMain create() {
		if (conf.quantile_sampling_enabled)
			return new QuantileSample();
		return new QuantileMain();
	}
}
