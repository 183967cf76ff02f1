/*
 * Records each OkHttp request as an outgoing HTTP call on a trace and adds trace headers to it.
 * intercept() first looks for a context on the current thread and otherwise uses the snapshot that
 * RealCall.enqueue stored in ASYNC_CONTEXT_MAP under the call object. Either path opens an
 * HttpcContext and adds headers to the rebuilt request, and endTrace closes the record after
 * proceed returns or throws.
 */
package okhttp3;

import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.okhttp3_4_4.WeaveConf;
import valvadex.util.LinkedMap;

public class ValvadexTracingInterceptor implements Interceptor {
    private static final String DRIVER = "OkHttp3";

    /**
     * Holds at most the configured number of pending async snapshots, with the cap read once when
     * this class initializes; on overflow the hook logs the txid, or -1 for a null value.
     */
    private static final LinkedMap<Object, AsyncTraceInfo> ASYNC_CONTEXT_MAP = new LinkedMap<Object, AsyncTraceInfo>() {
        @Override
        protected void overflowed(Object key, AsyncTraceInfo v) {
            long txid = v != null ? v.txid : -1;
            Logger.println(DRIVER, 10,
                "Async context map overflow (max=" + WeaveConf.trace_okhttp3_async_context_map_max + ") txid=" + txid);
        }
    }.setMax(WeaveConf.trace_okhttp3_async_context_map_max);

    public static void storeAsyncContext(Object call, AsyncTraceInfo info) {
        ASYNC_CONTEXT_MAP.put(call, info);
    }

    /**
     * Removing rather than reading means each stored snapshot is handed out at most once.
     */
    public static AsyncTraceInfo retrieveAsyncContext(Object call) {
        return ASYNC_CONTEXT_MAP.remove(call);
    }

    public static class AsyncTraceInfo {
        public long txid;
        public long stepId;
        public String specUrl;      // pre-computed spec URL header value
        public String callerTx;     // pre-computed MTID caller TX data
        public String traceparent;  // pre-computed W3C traceparent header
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        if (!WeaveConf.trace_okhttp3_enabled) {
            return chain.proceed(chain.request());
        }

        Request org = chain.request();
        Request.Builder requestBuilder = org.newBuilder();
        HttpcContext stat = null;
        Throwable thr = null;

        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            // Retrieval runs before the branch so that the stored entry leaves the map even when
            // the thread-local context is used.
            AsyncTraceInfo asyncInfo = retrieveAsyncContext(chain.call());
            if (ctx != null) {
                stat = traceSync(ctx, org, requestBuilder);
            } else if (asyncInfo != null) {
                stat = traceAsync(asyncInfo, org, requestBuilder);
            }
        } catch (Throwable t) {
            Logger.println("OkHttp3-Interceptor", 10, t.getMessage());
        }

        // If setup failed, stat stays null and the request still proceeds, carrying whatever
        // headers were added before the failure.
        Response response = null;
        try {
            response = chain.proceed(requestBuilder.build());
        } catch (Throwable e) {
            thr = e;
            throw e;
        } finally {
            // Runs whether proceed returns or throws, so on failure the record is closed with the
            // thrown error and code -1.
            endTrace(stat, response, thr);
        }

        return response;
    }

    private HttpcContext traceSync(TraceContext ctx, Request request, Request.Builder builder) {
        long stepId = TraceContext.getNextCallerStepId();
        HttpcContext stat = TxHttpC.startHttpCall(createSpec(request, stepId));
        injectHeaders(builder, ctx, stepId);
        return stat;
    }

    private HttpcContext traceAsync(AsyncTraceInfo info, Request request, Request.Builder builder) {
        TraceContext ctx = TraceContextManager.getContext(info.txid);
        // The transaction may have ended between enqueue and execution; in that case no record is
        // opened and no headers are added.
        if (ctx == null || ctx.closed)
            return null;

        HttpcContext stat = TxHttpC.startHttpCall(createSpec(request, info.stepId), ctx);
        injectHeadersFromAsyncInfo(builder, info);
        return stat;
    }

    private HttpCallSpec createSpec(Request request, long stepId) {
        HttpUrl u = request.url();
        HttpCallSpec spec = new HttpCallSpec();
        spec.driver = DRIVER;
        spec.host = u.host();
        spec.port = u.port();
        spec.url = u.uri().getPath();
        spec.parameter = u.encodedQuery();
        spec.stepId = stepId;
        return spec;
    }

    private void injectHeaders(Request.Builder builder, TraceContext ctx, long stepId) {
        if (ConfMTrace.mtrace_enabled == false)
            return;
        builder.addHeader(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
        if (ConfMTrace.stat_mtrace_enabled) {
            builder.addHeader(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
        }
        if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
            builder.addHeader(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
        }
        if (ConfMTrace.mtrace_traceparent_enabled) {
            String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
            if (traceparent != null) {
                builder.addHeader(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
            }
        }
    }

    private void injectHeadersFromAsyncInfo(Request.Builder builder, AsyncTraceInfo info) {
        if (ConfMTrace.mtrace_enabled == false)
            return;
        // The POID header is computed at send time, while the other three values come from the
        // enqueue-time snapshot; a null field is skipped, for example when its flag was off or
        // mtid was 0 at enqueue.
        builder.addHeader(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
        if (info.specUrl != null) {
            builder.addHeader(ConfMTrace._trace_mtrace_spec_key1, info.specUrl);
        }
        if (info.callerTx != null) {
            builder.addHeader(ConfMTrace._trace_mtrace_caller_key, info.callerTx);
        }
        if (info.traceparent != null) {
            builder.addHeader(ConfMTrace._trace_mtrace_traceparent_key, info.traceparent);
        }
    }

    private void endTrace(HttpcContext stat, Response response, Throwable error) {
        if (stat == null)
            return;
        try {
            // With no response, as when proceed threw, the call is ended with code -1 and a null
            // message.
            int code = response != null ? response.code() : -1;
            String msg = response != null ? response.message() : null;
            TxHttpC.endHttpc(stat, code, msg, error);
        } catch (Throwable t) {
            Logger.println("OkHttp3-Interceptor", 10, t.getMessage());
        }
    }
}
