// Stand-in for the HR base app's deal ways of a coordination verification bill (field dealway).
package kd.hr.hbp.business.coordination.model;

public enum VerifBillDealWayEnum {
    MANUAL_DEAL("1");

    private final String value;

    VerifBillDealWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
