// Stand-in for the sitbp date utility: date conversion in maps and range checks (an empty bound is open).
package kd.sit.sitbp.common.util;

import java.util.Date;
import java.util.Map;

import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class SitDateUtil {

    private SitDateUtil() {
    }

    /** Replaces the values of the keys (strings or epoch millis) by dates, in place. */
    public static void convertDate(Map<String, Object> data, String[] keys) {
        for (String key : keys) {
            Object value = data.get(key);
            if (value != null && !(value instanceof Date)) {
                data.put(key, BaseDataConverter.convert(value, Date.class));
            }
        }
    }

    /** Whether [start1, end1] and [start2, end2] share a day; a null start or end is open. */
    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        return (start1 == null || end2 == null || !start1.after(end2))
                && (start2 == null || end1 == null || !start2.after(end1));
    }

    /** Whether the date lies in [start, end]; a null start or end is open, a null date is covered by nothing. */
    public static boolean isCover(Date date, Date start, Date end) {
        return date != null && (start == null || !date.before(start)) && (end == null || !date.after(end));
    }
}
