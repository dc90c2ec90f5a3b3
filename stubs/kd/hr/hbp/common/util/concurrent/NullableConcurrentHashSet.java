// Stand-in for the HR base app's concurrent hash set that also holds null.
package kd.hr.hbp.common.util.concurrent;

import java.util.AbstractSet;
import java.util.Iterator;

public class NullableConcurrentHashSet<E> extends AbstractSet<E> {

    private final NullableConcurrentHashMap<E, Boolean> map;

    public NullableConcurrentHashSet(int initialCapacity) {
        this.map = new NullableConcurrentHashMap<>(initialCapacity, true);
    }

    @Override
    public boolean add(E e) {
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
