// Stand-in for the sitbp base app's CredentialsTypeEnum: preset credential types by base-data id.
package kd.sit.sitbp.common.enums;

public enum CredentialsTypeEnum {
    /** Resident identity card. */
    IDENTITY_1010(1010L);

    private final long id;

    CredentialsTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public static boolean isId1010(long id) {
        return IDENTITY_1010.id == id;
    }
}
