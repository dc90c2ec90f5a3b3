// Stand-in for the sitbp base app's TaxTaskEntity: a tax task (itc_taxtask row) as the tax task jobs read it.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;

public class TaxTaskEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String taskStatus;
    private String taxTaskType;
    private boolean needDeclare;
    private Date periodStart;
    private Map<Long, DynamicObject> taxItemMap = new HashMap<>();

    public void initBy(DynamicObject taxTaskDy) {
        lightWeightInitBy(taxTaskDy);
    }

    /** Reads the header and the tax period's start of the task row. */
    public void lightWeightInitBy(DynamicObject taxTaskDy) {
        this.id = taxTaskDy.getLong("id");
        this.number = taxTaskDy.getString("number");
        this.taskStatus = taxTaskDy.getString("taskstatus");
        this.taxTaskType = taxTaskDy.getString("taxtasktype");
        this.needDeclare = taxTaskDy.getBoolean("needdeclare");
        this.periodStart = taxTaskDy.getDate("taxperiod.startdate");
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public String getTaxTaskType() {
        return taxTaskType;
    }

    public Map<Long, DynamicObject> getTaxItemMap() {
        return taxItemMap;
    }

    public void setTaxItemMap(Map<Long, DynamicObject> taxItemMap) {
        this.taxItemMap = taxItemMap;
    }

    public boolean isLocalCal() {
        TaxTaskTypeEnum type = TaxTaskTypeEnum.fromCode(taxTaskType);
        return type != null && type.isLocalCal();
    }

    /** Whether personnel must be declared before their tax data is referenced (the task's needdeclare). */
    public boolean isNeedDeclare() {
        return needDeclare;
    }

    /** The year and month of the tax period's start as yyyyMM, e.g. 202401; 0 without a period. */
    public int yearMonth() {
        if (periodStart == null) {
            return 0;
        }
        LocalDate date = periodStart.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return date.getYear() * 100 + date.getMonthValue();
    }
}
