// Stand-in for the sitbp string utility.
package kd.sit.sitbp.common.util;

public class SITStringUtils {

    private SITStringUtils() {
    }

    /** Null or "". */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Equal, both null included. */
    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
