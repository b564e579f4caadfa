/*
 * Tests QuantileMain through its interfaces: full recording and reset, sampling by start, factor
 * and pause, and that getAndReset loses no put under concurrent writers. Each test sets the shared
 * configuration before create().
 */
package valvadex.xtra.quantile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.datasketches.memory.Memory;
import org.apache.datasketches.quantiles.DoublesSketch;
import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.proxy.IQuantile;
import valvadex.agent.proxy.IQuantileMain;

class QuantileTest {

	Configure conf = Configure.getInstance();

	@Test
	void mainRecordsEveryTimeAndResets() {
		conf.quantile_sampling_enabled = false;
		IQuantileMain q = new QuantileMain().create();
		assertFalse(q.isSampling());
		for (int i = 1; i <= 100; i++) {
			q.put(i);
		}
		// Values 1 to 100 give a median of 50, and after the reset an empty recorder reads 0.
		assertEquals(50, q.get().getQuantile(0.5));
		IQuantile old = q.getAndReset();
		assertEquals(100, old.getQuantiles(0, 1)[1]);
		assertTrue(old.getBytes().length > 0);
		assertEquals(0, q.get().getQuantile(0.5));
	}

	@Test
	void sampleKeepsTheStartThenEveryFactorUntilThePause() {
		conf.quantile_sampling_enabled = true;
		conf.quantile_sampling_start = 2;
		conf.quantile_sampling_factor = 3;
		conf.quantile_sampling_pause = 7;
		IQuantileMain q = new QuantileMain().create();
		assertTrue(q.isSampling());
		for (int i = 1; i <= 10; i++) {
			q.put(i * 10);
		}
		// Kept: calls 1, 2, 3 and 6; 9 is past the pause.
		assertEquals(30, q.get().getQuantile(0.75));
		// With kept values 10, 20, 30 and 60, the upper quartile is 30 and the maximum 60.
		assertEquals(60, q.getAndReset().getQuantile(1));
		// After the reset a put is kept again, so the maximum is 70.
		q.put(70);
		assertEquals(70, q.get().getQuantile(1));
	}

	@Test
	void getAndResetLosesNoPutFromOtherThreads() throws Exception {
		// Both are set to MAX_VALUE, so sampling keeps every put and both modes must count all of
		// them.
		conf.quantile_sampling_start = Integer.MAX_VALUE;
		conf.quantile_sampling_pause = Integer.MAX_VALUE;
		for (boolean sampling : new boolean[] { false, true }) {
			conf.quantile_sampling_enabled = sampling;
			IQuantileMain q = new QuantileMain().create();
			Thread[] puts = new Thread[4];
			for (int i = 0; i < puts.length; i++) {
				puts[i] = new Thread(() -> {
					for (int j = 0; j < 100000; j++)
						q.put(j % 1000);
				});
				puts[i].start();
			}
			long n = 0;
			for (Thread t : puts) {
				// Drains while the writers run, then once more afterwards, summing the counts from
				// each serialized snapshot.
				while (t.isAlive())
					n += DoublesSketch.heapify(Memory.wrap(q.getAndReset().getBytes())).getN();
			}
			n += DoublesSketch.heapify(Memory.wrap(q.getAndReset().getBytes())).getN();
			// Four writers of 100000 puts each.
			assertEquals(400000, n, "sampling " + sampling);
		}
	}
}
