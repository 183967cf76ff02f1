// Stand-in for the monitoring agent: a map in insertion order that drops its eldest entry past a maximum.
package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LinkedMap<K, V> {
    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();
    private int max = Integer.MAX_VALUE;

    public LinkedMap<K, V> setMax(int max) {
        this.max = max;
        return this;
    }

    public synchronized V put(K key, V value) {
        V old = map.put(key, value);
        if (map.size() > max) {
            Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
            Map.Entry<K, V> eldest = it.next();
            it.remove();
            overflowed(eldest.getKey(), eldest.getValue());
        }
        return old;
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    protected void overflowed(K key, V value) {
    }
}
