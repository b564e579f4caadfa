/*
 * Keeps the same sketch lifecycle as QuantileMain, but put thins the input with an atomic call
 * counter that getAndReset restarts, so each interval records its first values in full and fewer
 * afterwards.
 */
package valvadex.xtra.quantile;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.datasketches.quantiles.DoublesSketchBuilder;
import org.apache.datasketches.quantiles.UpdateDoublesSketch;

import valvadex.agent.Configure;
import valvadex.agent.proxy.IQuantile;
import valvadex.agent.proxy.IQuantileMain;

public class QuantileSample implements IQuantileMain {
	UpdateDoublesSketch sketch = new DoublesSketchBuilder().build();
	AtomicLong sampling = new AtomicLong();
	Configure conf = Configure.getInstance();

	public void put(int time) {
		long val = sampling.incrementAndGet();
		// After the first quantile_sampling_start calls, only every quantile_sampling_factor-th
		// call is kept; with start 100 and factor 10, call 105 is dropped and call 110 is recorded
		// if pause allows.
		if (val > conf.quantile_sampling_start && (val % conf.quantile_sampling_factor) != 0) {
			return;
		}
		// Beyond quantile_sampling_pause calls, nothing more is recorded until the next reset.
		if (val > conf.quantile_sampling_pause) {// 버퍼의 데이터를 지우지 않고 푸트의 유입량을 조절한다.
			return;
		}
		synchronized (this) {
			sketch.update(time);
		}
	}

	@Override
	public IQuantile getAndReset() {
		sampling.set(0);
		synchronized (this) {
			UpdateDoublesSketch oldSketch = sketch;
			sketch = new DoublesSketchBuilder().build();
			return new QuantileObject(oldSketch);
		}
	}

	@Override
	public IQuantile get() {
		return new QuantileObject(sketch);
	}

	@Override
	public boolean isSampling() {
		return true;
	}

	public IQuantileMain create() {
		if (conf.quantile_sampling_enabled)
			return new QuantileSample();
		return new QuantileMain();
	}

}
