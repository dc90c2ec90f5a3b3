/*
 * How many source data rows a tax data basic row refers to (srcrefnum): NO_REF for none; the
 * code writes "1" and "2" for one and several as they stand.
 */
package kd.sit.itc.common.enums;

/**
 * 引用原始数据数量
 */
public enum SrcRefNumEnums {
    /**
     * 未引用
     */
    NO_REF("0");

    private final String code;

    SrcRefNumEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
