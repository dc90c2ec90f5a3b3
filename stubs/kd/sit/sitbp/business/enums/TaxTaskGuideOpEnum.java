// Stand-in for the sitbp base app's TaxTaskGuideOpEnum: the tax task guide's operations (optype code, button, operation-record field).
package kd.sit.sitbp.business.enums;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public enum TaxTaskGuideOpEnum {
    REFER_ALL_SRC_DATA("10", "btn_referall", true, "refoprecord", null),
    REFER_SPECIAL_SRC_DATA("11", "btn_referspecial", true, "refoprecord", null),
    ROLLBACK_REFER_SRC_DATA_BY_PERSON("12", "btn_rollbackreferbyperson", false, "refoprecord", null),
    ROLLBACK_REFER_SRC_DATA_BY_TASK("13", "btn_rollbackreferbytask", false, "refoprecord", null),
    IMPORT("20", "btn_import", true, "importoprecord", TaxDataBizStatusEnum.IMPORT),
    LOCK("30", "btn_lock", true, "lockoprecord", TaxDataBizStatusEnum.LOCK),
    EXPORT("40", "btn_export", true, "exportoprecord", TaxDataBizStatusEnum.EXPORT),
    DECLARE("50", "btn_declare", true, "reportoprecord", TaxDataBizStatusEnum.DECLARE),
    FEEDBACK("60", "btn_feedback", true, "feedbackoprecord", TaxDataBizStatusEnum.FEEDBACK),
    ROLLBACK_FEEDBACK("61", "btn_rollbackfeedback", false, "feedbackoprecord", null),
    CONFIRM("70", "btn_confirm", true, "confirmoprecord", TaxDataBizStatusEnum.CONFIRM),
    SAD_PREPARED("80", "btn_sadprepared", true, null, null),
    ROLLBACK_SAD_PREPARED("81", "btn_rollbacksadprepared", false, null, null),
    END("90", "btn_end", true, "endoprecord", TaxDataBizStatusEnum.END),
    VIEW_DIF_REPORT("95", "btn_viewdifreport", true, null, null);

    private final String code;
    private final String btnFlag;
    private final boolean yes;
    private final String recordField;
    private final TaxDataBizStatusEnum bizStatus;

    TaxTaskGuideOpEnum(String code, String btnFlag, boolean yes, String recordField, TaxDataBizStatusEnum bizStatus) {
        this.code = code;
        this.btnFlag = btnFlag;
        this.yes = yes;
        this.recordField = recordField;
        this.bizStatus = bizStatus;
    }

    public String getCode() {
        return code;
    }

    public String getBtnFlag() {
        return btnFlag;
    }

    public static TaxTaskGuideOpEnum fromCode(String code) {
        for (TaxTaskGuideOpEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /** Whether an operation record's optype is a done (not rolled back) operation. */
    public static boolean isYes(String optype) {
        TaxTaskGuideOpEnum op = fromCode(optype);
        return op != null && op.yes;
    }

    /**
     * Applies the operation to a tax data row and its effective raw rows: the operation record goes
     * into this operation's record field of each, and an operation that moves the business status
     * sets it. A refer also links each raw row to the tax data row.
     */
    public void handle(DynamicObject taxData, List<DynamicObject> rawDataList, DynamicObject opRecord, TaxTaskEntity taxTaskEntity) {
        if (recordField != null) {
            taxData.set(recordField, opRecord);
        }
        if (bizStatus != null) {
            taxData.set("bizstatus", bizStatus.getCode());
        }
        boolean refer = this == REFER_ALL_SRC_DATA || this == REFER_SPECIAL_SRC_DATA;
        for (DynamicObject rawData : rawDataList) {
            if (recordField != null) {
                rawData.set(recordField, opRecord);
            }
            if (bizStatus != null) {
                rawData.set("bizstatus", bizStatus.getCode());
            }
            if (refer) {
                rawData.set("taxdata", taxData.getLong("id"));
            }
        }
    }
}
