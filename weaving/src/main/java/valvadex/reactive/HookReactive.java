package valvadex.reactive;

import java.util.concurrent.atomic.AtomicBoolean;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;
import reactor.util.context.Context;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class HookReactive {

	private static final String KEY = "valvadex.TraceContext";
	private static boolean hooked = false;

	/**
	 * Registers once the hook that binds the TraceContext of a subscriber's Reactor Context to the
	 * thread while each signal is delivered to it.
	 */
	public static synchronized void hookOperator() {
		if (!hooked) {
			Hooks.onEachOperator(KEY, Operators.<Object, Object>lift((sc, sub) -> new Bind<Object>(sub)));
			hooked = true;
		}
	}

	/**
	 * Binds ctx while mono is subscribed, carries it in the Reactor Context and ends the
	 * transaction once, on completion, error or cancel.
	 */
	public static <T> Mono<T> traceSubscriber(Mono<T> mono, TraceContext ctx) {
		AtomicBoolean ended = new AtomicBoolean();
		Throwable[] thr = new Throwable[1];
		Mono<T> bound = new Mono<T>() {
			public void subscribe(CoreSubscriber<? super T> actual) {
				TraceContext old = TraceContextManager.bind(ctx);
				try {
					mono.subscribe(actual);
				} finally {
					TraceContextManager.bind(old);
				}
			}
		};
		return bound.doOnError(t -> thr[0] = t).doFinally(signal -> {
			if (ended.compareAndSet(false, true)) {
				TxTrace.endHttpTx(ctx, thr[0]);
			}
		}).contextWrite(Context.of(KEY, ctx));
	}

	static class Bind<T> implements CoreSubscriber<T> {
		CoreSubscriber<? super T> actual;
		TraceContext ctx;

		Bind(CoreSubscriber<? super T> actual) {
			this.actual = actual;
			this.ctx = actual.currentContext().getOrDefault(KEY, null);
		}

		public Context currentContext() {
			return actual.currentContext();
		}

		public void onSubscribe(Subscription s) {
			actual.onSubscribe(s);
		}

		public void onNext(T t) {
			bound(() -> actual.onNext(t));
		}

		public void onError(Throwable t) {
			bound(() -> actual.onError(t));
		}

		public void onComplete() {
			bound(actual::onComplete);
		}

		private void bound(Runnable signal) {
			TraceContext old = TraceContextManager.bind(ctx);
			try {
				signal.run();
			} finally {
				TraceContextManager.bind(old);
			}
		}
	}
}
