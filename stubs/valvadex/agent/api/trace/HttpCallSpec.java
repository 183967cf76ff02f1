// Stand-in for the monitoring agent: what an HTTP-call step calls.
package valvadex.agent.api.trace;

public class HttpCallSpec {
    public String driver;
    public String host;
    public int port;
    public String url;
    public String parameter;
    public long stepId;
}
