// Stand-in for the sitbp base app's TaxPeriodEntity: a tax period's dates and whether it is used for a tax calculation.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.Date;

public class TaxPeriodEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private Date startDate;
    private Date endDate;
    private boolean calSense;

    public TaxPeriodEntity() {
    }

    public TaxPeriodEntity(long id, Date startDate, Date endDate, boolean calSense) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.calSense = calSense;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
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

    public void setCalSense(boolean calSense) {
        this.calSense = calSense;
    }
}
