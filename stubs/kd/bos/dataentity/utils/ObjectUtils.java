// Stand-in for the host platform's object helpers.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ObjectUtils {

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }
}
