// Stand-in for the sitbp date-time utility: formatting and truncating dates.
package kd.sit.sitbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class SITDateTimeUtils {

    private SITDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date cut to what the pattern shows (for "yyyy-MM-dd": midnight of that day). */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.parse(format.format(date));
    }

    public static Date getTodayDateWithoutTime() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
