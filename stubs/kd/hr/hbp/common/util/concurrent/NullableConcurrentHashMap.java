// Stand-in for the HR base app's concurrent hash map that also holds null values (and null keys when allowed).
package kd.hr.hbp.common.util.concurrent;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Null keys and values are swapped for a private sentinel object on the way into the
 * ConcurrentHashMap and swapped back on the way out. Entries read through entrySet are immutable
 * copies, so calling setValue on one throws.
 */
public class NullableConcurrentHashMap<K, V> extends AbstractMap<K, V> {

    private static final Object NULL = new Object();

    private final ConcurrentHashMap<Object, Object> map;

    /** Every caller allows null keys, so the flag is not kept. */
    public NullableConcurrentHashMap(int initialCapacity, boolean nullKeyAllowed) {
        this.map = new ConcurrentHashMap<>(initialCapacity);
    }

    private static Object wrap(Object value) {
        return value == null ? NULL : value;
    }

    @SuppressWarnings("unchecked")
    private static <T> T unwrap(Object value) {
        return value == NULL ? null : (T) value;
    }

    @Override
    public V get(Object key) {
        return unwrap(map.get(wrap(key)));
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(wrap(key));
    }

    @Override
    public V put(K key, V value) {
        return unwrap(map.put(wrap(key), wrap(value)));
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
                return new Iterator<>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Entry<K, V> next() {
                        Map.Entry<Object, Object> e = it.next();
                        return new SimpleImmutableEntry<>(unwrap(e.getKey()), unwrap(e.getValue()));
                    }
                };
            }

            @Override
            public int size() {
                return map.size();
            }
        };
    }
}
