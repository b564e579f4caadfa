/*
 * Checks MxService's rates: after clear, the first throughput call reports nothing, and the next
 * one sums the four recorded transactions.
 */
package valvadex.agent.freq.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvadex.agent.counter.meter.MeterService;
import valvadex.lang.pack.TagCountPack;

class MxServiceTest {

	@Test
	void primesFirstThenSumsTheClosedBuckets() throws Exception {
		MeterService.getInstance().arrival += 1000;
		MxService.clear();
		TagCountPack p = new TagCountPack();
		assertFalse(MxService.throughput(p));
		assertTrue(p.fields.isEmpty());

		MxService.addApdexSatisfied(100);
		MxService.addApdexTolerated(300);
		MxService.addApdexSlow(500);
		MxService.addErr(1100);
		Thread.sleep(200);
		assertTrue(MxService.throughput(p));
		// The arrivals before the priming cycle are not in the first rate.
		assertEquals(0f, p.fields.get("arrival_rate"));

		float tps = (Float) p.fields.get("tps");
		// The bounds are loose, as the rate depends on the measured time.
		assertTrue(tps > 0 && tps < 20, "tps " + tps);
		// The mean of 100, 300, 500 and 1100 is 2000 / 4 = 500.
		assertEquals(500, p.fields.get("resp_time"));
		// One error out of four is 25 percent.
		assertEquals(25f, p.fields.get("error_rate"));
		assertEquals(tps * 5, (Float) p.fields.get("apdex_total"), 0.01);
		// One satisfied and one tolerated, each a quarter of apdex_total.
		assertEquals(tps * 5 / 4, (Float) p.fields.get("apdex_satisfied"), 0.01);
		assertEquals(tps * 5 / 4, (Float) p.fields.get("apdex_tolerated"), 0.01);
	}
}
