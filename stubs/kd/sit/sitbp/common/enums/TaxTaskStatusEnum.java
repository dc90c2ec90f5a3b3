// Stand-in for the sitbp base app's TaxTaskStatusEnum: taskstatus codes of itc_taxtask.
package kd.sit.sitbp.common.enums;

public enum TaxTaskStatusEnum {
    /** Personnel rows are being initialised; set by TaxTaskInitLock.lock. */
    INITIALIZING("9"),
    /** Initialised and running. */
    INIT_FINISH("0");

    private final String code;

    TaxTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
