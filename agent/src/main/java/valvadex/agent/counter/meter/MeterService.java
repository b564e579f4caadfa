/*
 * Holds the single shared meter, whose arrival count TxTrace raises under its lock.
 */
package valvadex.agent.counter.meter;

public class MeterService {

	private static MeterService instance = new MeterService();

	public static MeterService getInstance() {
		return instance;
	}

	/**
	 * Transactions started so far.
	 */
	public long arrival;
}
