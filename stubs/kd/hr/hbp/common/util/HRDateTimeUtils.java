// Stand-in for the HR base app's date utilities.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    /** The open end of a version: 2999-12-31 00:00:00. */
    public static Date getSysMaxDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /** yyyy-MM-dd; null for null. */
    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** Parses "yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss" when the text has a time part. */
    public static Date parseDate(String text) throws ParseException {
        String pattern = text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).parse(text.trim());
    }
}
