/*
 * Checks that the first getCpu call gives an empty map and the second an id list starting with
 * "cpu" plus one entry per processor, with as many pct entries.
 */
package valvadex.agent.freq.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

class LinuxCpuUtilTest {

	@Test
	void firstReadIsEmptyThenOneEntryPerCpu() {
		assertEquals(0, LinuxCpuUtil.getCpu().size());
		MapValue cpu = LinuxCpuUtil.getCpu();
		ListValue ids = (ListValue) cpu.get("id");
		assertEquals("cpu", ids.get(0));
		assertEquals(Runtime.getRuntime().availableProcessors() + 1, ids.size());
		assertEquals(ids.size(), ((ListValue) cpu.get("pct")).size());
	}
}
