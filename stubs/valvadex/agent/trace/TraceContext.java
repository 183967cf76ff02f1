// Stand-in for the monitoring agent: a transaction and the propagation header values it gives.
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TraceContext {
    private static final AtomicLong stepIds = new AtomicLong();

    public long txid;
    public long mtid;
    public boolean closed;
    public String url;
    public final List<HttpcContext> steps = Collections.synchronizedList(new ArrayList<HttpcContext>());

    public static long getNextCallerStepId() {
        return stepIds.incrementAndGet();
    }

    public static String transferPOID() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    public String transferSPEC_URL1() {
        return url;
    }

    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    public String trasferMTID_TRACEPARENT(long stepId) {
        return mtid == 0 ? null : String.format("00-%032x-%016x-01", mtid, stepId);
    }
}
