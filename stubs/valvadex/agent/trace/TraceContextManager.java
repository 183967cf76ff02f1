// Stand-in for the monitoring agent: the transactions, found on their thread or by txid.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
    private static final Map<Long, TraceContext> contexts = new ConcurrentHashMap<Long, TraceContext>();
    private static final AtomicLong txids = new AtomicLong();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext getContext(long txid) {
        return contexts.get(txid);
    }

    /**
     * Starts a transaction on the current thread.
     */
    public static TraceContext start(String url, long mtid) {
        TraceContext ctx = new TraceContext();
        ctx.txid = txids.incrementAndGet();
        ctx.mtid = mtid;
        ctx.url = url;
        contexts.put(ctx.txid, ctx);
        local.set(ctx);
        return ctx;
    }

    /**
     * Ends a transaction that was started on the current thread.
     */
    public static void end(TraceContext ctx) {
        ctx.closed = true;
        contexts.remove(ctx.txid);
        local.remove();
    }
}
