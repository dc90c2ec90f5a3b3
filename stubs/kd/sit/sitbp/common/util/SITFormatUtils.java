// Stand-in for the sitbp format utility: phone number check.
package kd.sit.sitbp.common.util;

import java.util.regex.Pattern;

public class SITFormatUtils {

    /** A mainland mobile number (11 digits starting with 1) or a fixed line (area code 3-4 digits, 7-8 digits, optional extension). */
    private static final Pattern PHONE = Pattern.compile("^(1\\d{10}|0\\d{2,3}-?\\d{7,8}(-\\d{1,6})?)$");

    private SITFormatUtils() {
    }

    public static boolean checkPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
