// Stand-in for the sitbp base app's ResultStatusEnum: status codes of results.
package kd.sit.sitbp.common.enums;

public enum ResultStatusEnum {
    INFO(200),
    ERROR(500);

    private final int code;

    ResultStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
