// Stand-in for the sitbp base app's TaxTaskTypeEnum: tax task types with their guide page.
package kd.sit.sitbp.common.enums;

public enum TaxTaskTypeEnum {
    LOCAL_CAL("1", "itc_taxtaskguide", true),
    TAX_IMPORT("2", "itc_taxtaskimportguide", false),
    LOCAL_CAL_SIMPE("3", "itc_taxtaskguide", true),
    LOCAL_CAL_SIMPE_2("4", "itc_taxtaskguide", true);

    private final String code;
    private final String guidePage;
    private final boolean localCal;

    TaxTaskTypeEnum(String code, String guidePage, boolean localCal) {
        this.code = code;
        this.guidePage = guidePage;
        this.localCal = localCal;
    }

    public String getCode() {
        return code;
    }

    public boolean isLocalCal() {
        return localCal;
    }

    public static TaxTaskTypeEnum fromCode(String code) {
        for (TaxTaskTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public static String getGuidePageByCode(String code) {
        TaxTaskTypeEnum type = fromCode(code);
        return type == null ? null : type.guidePage;
    }
}
