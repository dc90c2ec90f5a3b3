// Stand-in for the sitbp base app's DataStatusEnum: the datastatus codes of history base data.
package kd.sit.sitbp.common.enums;

public enum DataStatusEnum {
    TO_EFFECT("0"),
    EFFECTING("1"),
    EXPIRED("2"),
    INVALID("-1"),
    DELETE("-2"),
    DRAFT("-3");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
