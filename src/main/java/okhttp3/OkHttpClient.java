/*
 * Makes sure every client built through the builder carries one ValvadexTracingInterceptor when
 * okhttp3 tracing is enabled, then returns whatever OriginMethod.call() produces. Any failure in
 * that check is logged and never stops the build.
 */
package okhttp3;

import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.okhttp3_4_4.WeaveConf;

@Weaving
public class OkHttpClient {

    @Weaving
    class Builder {

        List<Interceptor> interceptors;

        public OkHttpClient build() {
            try {
                if (WeaveConf.trace_okhttp3_enabled) {
                    boolean hasTracing = false;
                    // A null interceptor list counts as holding no tracing interceptor, so one is
                    // added.
                    if (interceptors != null) {
                        for (Interceptor i : interceptors) {
                            if (i instanceof ValvadexTracingInterceptor) {
                                hasTracing = true;
                                break;
                            }
                        }
                    }
                    // Skipping the add when one is already present keeps repeated build() calls
                    // from stacking duplicate interceptors.
                    if (!hasTracing) {
                        addInterceptor(new ValvadexTracingInterceptor());
                    }
                }
            } catch (Throwable t) {
                Logger.println("OkHttp3-Builder", 10, t.getMessage());
            }
            return (OkHttpClient) OriginMethod.call();
        }

        public Builder addInterceptor(Interceptor interceptor) {
            return (Builder) OriginMethod.call();
        }
    }
}
