// Stand-in for the monitoring agent: an HTTP-call step of a transaction.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
    public HttpCallSpec spec;
    public TraceContext ctx;
    public int code;
    public String message;
    public Throwable error;
}
