// Stand-in for the host platform's date helper: the system time zone (the JVM's).
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
