/*
 * Stand-in for a library LRU cache (not served by the package registries): a(key) gets, b(key,
 * value) puts, and the least recently used entry goes once more than maxSize are held.
 */
package l;

import java.util.LinkedHashMap;
import java.util.Map;

public class f_2<K, V> {
    private final LinkedHashMap<K, V> map;

    public f_2(final int maxSize) {
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V a(K key) {
        return map.get(key);
    }

    /**
     * Accepts null keys and values, which the library's LruCache rejects with
     * NullPointerException.
     */
    public synchronized V b(K key, V value) {
        return map.put(key, value);
    }
}
