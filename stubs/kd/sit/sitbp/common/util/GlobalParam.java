// Stand-in for the sitbp base app's GlobalParam: named values of the current thread.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public final class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }

    /** Clears every value of the current thread. */
    public static void remove() {
        PARAMS.remove();
    }
}
