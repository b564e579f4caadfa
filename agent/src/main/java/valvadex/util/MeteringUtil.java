package valvadex.util;

import valvadex.agent.Logger;
import valvadex.lang.H1;

/**
 * A ring of one-second slots, each filled with create().
 */
public abstract class MeteringUtil<T> {

	private static final int SIZE = 60;
	private Object[] table = new Object[SIZE];
	private long lastSec;

	public MeteringUtil() {
		for (int i = 0; i < SIZE; i++) {
			table[i] = create();
		}
	}

	protected abstract T create();

	protected abstract void clear(T o);

	/**
	 * Puts value in the slot of time (ms) and clears every slot skipped since the last reset.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void reset(long time, T value) {
		long sec = time / 1000;
		if (lastSec > 0) {
			for (long s = lastSec + 1; s < sec && s <= lastSec + SIZE; s++) {
				clear((T) table[(int) (s % SIZE)]);
			}
		}
		table[(int) (sec % SIZE)] = value;
		lastSec = sec;
	}

	/**
	 * Hands the newest n slots, ending at the last reset, to h.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void search(int n, H1<T> h) {
		try {
			for (int i = 0; i < n && i < SIZE; i++) {
				h.process((T) table[(int) ((lastSec - i) % SIZE)]);
			}
		} catch (Exception e) {
			Logger.println("MeteringUtil", 10, e);
		}
	}
}
