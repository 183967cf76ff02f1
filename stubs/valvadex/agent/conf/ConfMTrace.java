// Stand-in for the monitoring agent: its multi-tier trace settings.
package valvadex.agent.conf;

public class ConfMTrace {
    public static boolean mtrace_enabled = true;
    public static boolean stat_mtrace_enabled = true;
    public static boolean mtid_mtrace_enabled = true;
    public static boolean mtrace_traceparent_enabled = true;

    public static String _trace_mtrace_poid_key = "X-Valvadex-POID";
    public static String _trace_mtrace_spec_key1 = "X-Valvadex-Spec";
    public static String _trace_mtrace_caller_key = "X-Valvadex-Caller";
    public static String _trace_mtrace_traceparent_key = "traceparent";
}
