/*
 * Captures the caller thread's trace state when an okhttp3.internal.connection.RealCall is
 * enqueued, in the same way as okhttp3.RealCall. It fills an AsyncTraceInfo with the txid, a
 * reserved step id and any enabled header values, then stores it in the interceptor's async map
 * keyed by this call. It always goes on to OriginMethod.call(), even if capture fails.
 */
package okhttp3.internal.connection;

import okhttp3.Callback;
import okhttp3.ValvadexTracingInterceptor;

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
                // Nothing is stored for a missing or closed context, which leaves the interceptor
                // to rely on a context on its own thread.
                if (ctx != null && !ctx.closed) {
                    ValvadexTracingInterceptor.AsyncTraceInfo info = new ValvadexTracingInterceptor.AsyncTraceInfo();
                    info.txid = ctx.txid;
                    info.stepId = TraceContext.getNextCallerStepId();
                    // Header values are computed here, on the caller's thread, and replayed by the interceptor.
                    if (ConfMTrace.mtrace_enabled) {
                        if (ConfMTrace.stat_mtrace_enabled) {
                            info.specUrl = ctx.transferSPEC_URL1();
                        }
                        // An mtid of 0 leaves callerTx null, so the interceptor omits that header.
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
