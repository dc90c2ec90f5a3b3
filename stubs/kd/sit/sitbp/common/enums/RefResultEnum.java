// Stand-in for the sitbp base app's RefResultEnum: reasons a tax file's raw data cannot be referenced (message pattern and status).
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RefResultEnum {
    TAX_DATA_STATUS_ERROR(410, "档案{0}（工号{1}，姓名{2}）的算税数据状态为“{3}”，不能引用。", "RefResultEnum_0"),
    TAX_RAW_DATA_STATUS_ERROR(411, "档案{0}（工号{1}，姓名{2}）的多笔原始数据均已锁定，不能引用。", "RefResultEnum_1"),
    PERSON_NOT_DECLARE(412, "档案{0}（工号{1}，姓名{2}）未完成人员报送，不能引用。", "RefResultEnum_2");

    private final int status;
    private final String message;
    private final String resKey;

    RefResultEnum(int status, String message, String resKey) {
        this.status = status;
        this.message = message;
        this.resKey = resKey;
    }

    public int getStatus() {
        return status;
    }

    /** The MessageFormat pattern; its arguments are file number, employee number, name and a status name. */
    public String getMessage() {
        return ResManager.loadKDString(message, resKey, "sit-sitbp-common");
    }
}
