/*
 * Status of a source (raw) data row as the source system sees it. The codes are compared as
 * strings, so a later status has a greater code: RECEIVED < AUDITED.
 */
package kd.sit.itc.business.taxtaskguide.model;

/**
 * 原始数据状态
 */
public enum SrcStatus {
    /**
     * 已接收
     */
    RECEIVED("1"),
    /**
     * 已审核
     */
    AUDITED("2");

    private final String code;

    SrcStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
