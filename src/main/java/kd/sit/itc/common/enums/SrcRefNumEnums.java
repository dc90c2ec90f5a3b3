/*
 * How many source data rows a tax data basic row refers to (srcrefnum): none, one or several.
 */
package kd.sit.itc.common.enums;

/**
 * 引用原始数据数量
 */
public enum SrcRefNumEnums {
    /**
     * 未引用
     */
    NO_REF("0"),
    /**
     * 引用一条
     */
    SINGLE_REF("1"),
    /**
     * 引用多条
     */
    MULTI_REF("2");

    private final String code;

    SrcRefNumEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
