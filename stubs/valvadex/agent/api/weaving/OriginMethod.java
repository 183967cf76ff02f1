// Stand-in for the monitoring agent: weaving turns each call of this into a call of the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
    public static Object call() {
        throw new IllegalStateException("not woven");
    }
}
