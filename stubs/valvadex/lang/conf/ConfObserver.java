// Stand-in for the monitoring agent: the observers of its configuration.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
    private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

    public static void add(String name, Runnable observer) {
        observers.put(name, observer);
    }

    /**
     * The agent's signal that the configuration changed.
     */
    public static void run() {
        for (Runnable observer : observers.values()) {
            observer.run();
        }
    }
}
