// Stand-in for the monitoring agent: starts and ends HTTP-call steps.
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {
    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        return startHttpCall(spec, TraceContextManager.getLocalContext());
    }

    public static HttpcContext startHttpCall(HttpCallSpec spec, TraceContext ctx) {
        HttpcContext step = new HttpcContext();
        step.spec = spec;
        step.ctx = ctx;
        return step;
    }

    public static void endHttpc(HttpcContext step, int code, String message, Throwable error) {
        step.code = code;
        step.message = message;
        step.error = error;
        step.ctx.steps.add(step);
        HttpCallSpec s = step.spec;
        Logger.println(s.driver, 0, "txid=" + step.ctx.txid + " step=" + s.stepId + " " + s.host + ":" + s.port + s.url
            + (s.parameter != null ? "?" + s.parameter : "") + " " + code + " " + message + (error != null ? " " + error : ""));
    }
}
