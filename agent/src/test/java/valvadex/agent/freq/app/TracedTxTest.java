/*
 * Runs two transactions through TxTrace, one ending before its open downstream call does, and
 * checks the deferred end, the sent lines and the counted error rate.
 */
package valvadex.agent.freq.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.TagCountPack;

class TracedTxTest {

	@Test
	void txEndsAfterItsOpenCallAndCountsErrorsByStatus() throws Exception {
		try (ServerSocket collector = new ServerSocket(0)) {
			// Set before any send, as DataPackSender reads the port when it first connects.
			Configure.getInstance().server_port = collector.getLocalPort();
			TagCountPack p = new TagCountPack();
			MxService.throughput(p);

			// Lambdas implement Request and Response, since each has one method.
			TxTrace.endHttpTx(TxTrace.startHttpTx(() -> "/ok", () -> 200), null);
			TraceContext ctx = TxTrace.startHttpTx(() -> "/gw/x", () -> 502);
			HttpCallSpec call = TxHttpC.startHttpCall(new HttpCallSpec());
			// Deferred: the call is still open, so the context stays running.
			TxTrace.endHttpTx(ctx, null);
			assertSame(ctx, TraceContextManager.getContextEnumeration().nextElement());
			// Ending the call completes the transaction, which then leaves the running map.
			TxHttpC.endHttpCall(call, 502, "Bad Gateway", null);
			assertFalse(TraceContextManager.getContextEnumeration().hasMoreElements());

			collector.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(collector.accept().getInputStream(), "UTF-8"));
			assertTrue(in.readLine().startsWith("tx "));
			String line = in.readLine();
			// No error was thrown, so the 502 status alone gives "status 502".
			assertTrue(line.contains("{service=/gw/x}") && line.contains("status=502, error=status 502,")
					&& line.contains("httpc_status=502, httpc_reason=Bad Gateway,"), line);

			Thread.sleep(100);
			assertTrue(MxService.throughput(p));
			// One error in two transactions; /ok is satisfied, so satisfied is half the total.
			assertEquals(50f, p.fields.get("error_rate"));
			assertEquals((Float) p.fields.get("apdex_total") / 2, (Float) p.fields.get("apdex_satisfied"), 0.01);
		}
	}
}
