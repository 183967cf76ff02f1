/*
 * Captures the caller thread's trace state when an okhttp3.RealCall is enqueued, so the tracing
 * interceptor can later attach the HTTP call to the right transaction. The snapshot is stored in
 * ValvadexTracingInterceptor's async map keyed by this call object, and the interceptor removes it
 * through chain.call(). Capture errors are logged and the enqueue still goes ahead.
 */
package okhttp3;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.okhttp3_4_4.WeaveConf;

@Weaving
public abstract class RealCall {

    public void enqueue(Callback responseCallback) {
        try {
            if (WeaveConf.trace_okhttp3_enabled && WeaveConf.trace_okhttp3_async_enabled) {
                TraceContext ctx = TraceContextManager.getLocalContext();
                // Nothing is stored for a missing or closed context, so the interceptor traces the
                // request only if it finds a context on its own thread.
                if (ctx != null && !ctx.closed) {
                    ValvadexTracingInterceptor.AsyncTraceInfo info = new ValvadexTracingInterceptor.AsyncTraceInfo();
                    info.txid = ctx.txid;
                    // The step id is reserved now so that the interceptor's call record and
                    // replayed headers share it.
                    info.stepId = TraceContext.getNextCallerStepId();
                    // Header values are computed here, on the caller's thread, and replayed by the interceptor.
                    if (ConfMTrace.mtrace_enabled) {
                        if (ConfMTrace.stat_mtrace_enabled) {
                            info.specUrl = ctx.transferSPEC_URL1();
                        }
                        if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                            info.callerTx = ctx.transferMTID_CALLERTX(info.stepId);
                        }
                        if (ConfMTrace.mtrace_traceparent_enabled) {
                            info.traceparent = ctx.trasferMTID_TRACEPARENT(info.stepId);
                        }
                    }
                    ValvadexTracingInterceptor.storeAsyncContext(this, info);
                }
            }
        } catch (Throwable t) {
            Logger.println("OkHttp3-RealCall", 10, t.getMessage());
        }
        OriginMethod.call();
    }
}
