// Stand-in for the sitbp base app's YesOrNoEnum: "1" yes, "0" no.
package kd.sit.sitbp.common.enums;

public enum YesOrNoEnum {
    YES("1"),
    NO("0");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static boolean isYes(String code) {
        return YES.code.equals(code);
    }
}
