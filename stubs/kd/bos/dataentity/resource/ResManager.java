// Stand-in for the host platform's resource manager: returns the text, filling {0} or %1$s when args are given.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String app, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.contains("%")) {
            return String.format(text, args);
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
