// Stand-in for the sitbp base app's EmpTypeEnum: preset employment types by base-data id.
package kd.sit.sitbp.common.enums;

public enum EmpTypeEnum {
    EMP_TYPE_1050(1050L);

    private final long id;

    EmpTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
