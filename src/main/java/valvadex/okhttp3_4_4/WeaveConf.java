/*
 * Holds the okhttp3 tracing switches and the async map cap. It loads them from Configure when the
 * class initializes and again whenever ConfObserver runs the callback registered under the plugin
 * title.
 */
package valvadex.okhttp3_4_4;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

    public static String weaving_plugin_title = "weaving@okhttp3-4.4";

    public static boolean trace_okhttp3_enabled = true;
    public static boolean trace_okhttp3_async_enabled = true;
    public static int trace_okhttp3_async_context_map_max = 256;

    static {
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();
        trace_okhttp3_enabled = conf.getBoolean("trace_okhttp3_enabled", true);
        trace_okhttp3_async_enabled = conf.getBoolean("trace_okhttp3_async_enabled", true);
        // The cap is reloaded here, but ASYNC_CONTEXT_MAP's max is set only once, when that class
        // initializes.
        trace_okhttp3_async_context_map_max = conf.getInt("trace_okhttp3_async_context_map_max", 256);
    }

}
