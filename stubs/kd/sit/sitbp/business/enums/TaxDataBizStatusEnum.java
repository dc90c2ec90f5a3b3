// Stand-in for the sitbp base app's TaxDataBizStatusEnum: bizstatus codes of tax data and raw data, ordered as strings.
package kd.sit.sitbp.business.enums;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public enum TaxDataBizStatusEnum {
    NEW("A", "新建"),
    IMPORT("B", "已导入"),
    LOCK("C", "已锁定"),
    EXPORT("D", "已导出"),
    DECLARE("E", "已申报"),
    FEEDBACK("F", "已反馈"),
    CONFIRM("G", "已确认"),
    END("H", "已封存");

    private final String code;
    private final String name;

    TaxDataBizStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** The status name, as a message argument. */
    public String getI18nParamString() {
        return ResManager.loadKDString(name, "TaxDataBizStatusEnum_" + code, "sit-sitbp-business");
    }

    public static TaxDataBizStatusEnum fromCode(String code) {
        for (TaxDataBizStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * A tax data row is no further than its least advanced source: its bizstatus becomes the
     * smallest bizstatus of the given raw rows (NEW when none has one).
     */
    public static void rollbackStatusFromRawData(DynamicObject taxData, List<DynamicObject> rawDataList) {
        String min = null;
        for (DynamicObject rawData : rawDataList) {
            String status = rawData.getString("bizstatus");
            if (status != null && !status.isEmpty() && (min == null || status.compareTo(min) < 0)) {
                min = status;
            }
        }
        taxData.set("bizstatus", min == null ? NEW.code : min);
    }
}
