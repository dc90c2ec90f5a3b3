// Stand-in for the sitbp base app's TaxPeriodEntity: a tax period's dates and whether it is used for a tax calculation.
package kd.sit.sitbp.common.entity;

import java.util.Date;

public class TaxPeriodEntity {

    private final Date startDate;
    private Date endDate;
    private final boolean calSense;

    /** The id is not kept: nothing reads it. */
    public TaxPeriodEntity(long id, Date startDate, Date endDate, boolean calSense) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.calSense = calSense;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** True when the period serves a tax calculation (only audited, non-current versions match). */
    public boolean isCalSense() {
        return calSense;
    }
}
