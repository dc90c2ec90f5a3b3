// Stand-in for the host platform's config-client string helper: emptiness test.
package kd.bos.config.client.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
