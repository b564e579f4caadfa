/*
 * Accumulates per-request counts from the add methods into a current bucket. Each throughput call
 * swaps in a fresh bucket and stores the finished one, with its measured interval, in a time-keyed
 * meter. It then reports rates summed over stored buckets. The first call after start or clear
 * only sets a baseline and returns false, so the caller skips that cycle.
 */
package valvadex.agent.freq.app;

import valvadex.agent.Logger;
import valvadex.agent.counter.meter.MeterService;
import valvadex.lang.H1;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.MeteringUtil;

public class MxService {

	static class Bucket {
		boolean valid;
		int elapsed;
		int count;
		int err;
		int interval;

		int apdex_tolerated;
		int apdex_satisfied;

		void add(Bucket a) {
			this.elapsed += a.elapsed;
			this.count += a.count;
			this.err += a.err;
			this.interval += a.interval;

			this.apdex_tolerated += a.apdex_tolerated;
			this.apdex_satisfied += a.apdex_satisfied;
		}
	}

	static MeteringUtil<Bucket> meter = new MeteringUtil<Bucket>() {
		protected void clear(Bucket o) {
			o.valid = false;
			o.count = 0;
			o.elapsed = 0;
			o.err = 0;
			o.interval = 0;
			o.apdex_satisfied = 0;
			o.apdex_tolerated = 0;
		}

		protected Bucket create() {
			return new Bucket();
		}
	};

	static long curTime = 0;
	static Bucket curBucket = new Bucket();

	/**
	 * The next update then treats itself as the first and discards whatever accumulated in the
	 * current bucket meanwhile.
	 */
	public static void clear() {
		curTime = 0;
	}

	private static boolean update() {
		long oldTime = curTime;
		Bucket oldBucket = curBucket;
		curTime = System.currentTimeMillis();
		curBucket = new Bucket();
		if (oldTime == 0) {
			return false;
		}

		// Milliseconds between this swap and the previous one; the arrival rate below is computed
		// from it.
		interval = (int) (curTime - oldTime);
		try {
			oldBucket.valid = true;
			oldBucket.interval = interval;
			meter.reset(oldTime, oldBucket);
		} catch (Exception e) {
			Logger.println(MxService.class.getName(), 10, e);
		}
		return true;
	}

	private static int interval = 0;
	private static long lastArrival;

	static boolean throughput(TagCountPack p) {
		if (update() == false) {
			lastArrival = MeterService.getInstance().arrival;
			return false;
		}

		MeterService meterService = MeterService.getInstance();
		if (interval > 0) {
			// For example, 300 new arrivals over an interval of 2000 ms gives 150 per second.
			double arrival = meterService.arrival - lastArrival;
			float arrival_rate = (float) ((arrival * 1000) / interval);
			p.put("arrival_rate", arrival_rate);
		}
		lastArrival = meterService.arrival;

		final Bucket sum = new Bucket();
		// Only buckets flagged valid are summed, and the meter's clear resets that flag, so
		// cleared slots add nothing.
		meter.search(10, new H1<Bucket>() {
			public void process(Bucket a) throws Exception {
				if (a.valid)
					sum.add(a);
			}
		});

		// sum.interval is the total milliseconds covered. For example, count 40 over 4000 ms gives
		// dur 4 and tps 10. resp_time uses integer division, and each apdex figure is a per-second
		// rate multiplied by five.
		if (sum.count != 0 && sum.interval != 0) {
			float dur = sum.interval / 1000f;
			p.put("tps", sum.count / dur);
			p.put("resp_time", sum.elapsed / sum.count);
			p.put("error_rate", sum.err * 100f / sum.count);
			
			p.put("apdex_total", (sum.count * 5f / dur));
			p.put("apdex_satisfied", (sum.apdex_satisfied * 5f / dur));
			p.put("apdex_tolerated", (sum.apdex_tolerated * 5f / dur));
			
		} else {
			p.put("tps", 0f);
			p.put("resp_time", 0);
			p.put("error_rate", 0f);
			
			p.put("apdex_total", 0);
			p.put("apdex_satisfied", 0);
			p.put("apdex_tolerated", 0);
			
		}
		return true;
	}

	/**
	 * Each add method counts the request once in count and elapsed, plus its own category counter;
	 * slow requests touch only count and elapsed. Updates go to curBucket without locking.
	 */
	public static void addErr(int elapsed) {
		Bucket k = curBucket;
		k.count++;
		k.elapsed += elapsed;
		k.err++;
	}

	public static void addApdexSatisfied(int elapsed) {
		Bucket k = curBucket;
		k.count++;
		k.elapsed += elapsed;
		k.apdex_satisfied++;
	}

	public static void addApdexTolerated(int elapsed) {
		Bucket k = curBucket;
		k.count++;
		k.elapsed += elapsed;
		k.apdex_tolerated++;
	}

	public static void addApdexSlow(int elapsed) {
		Bucket k = curBucket;
		k.count++;
		k.elapsed += elapsed;
	}

}
