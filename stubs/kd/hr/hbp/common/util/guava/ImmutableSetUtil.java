// Stand-in for the HR base app's immutable set factory.
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public class ImmutableSetUtil {

    @SafeVarargs
    public static <T> Set<T> of(T... elements) {
        return ImmutableSet.copyOf(elements);
    }
}
