// Stand-in for the sitbp base app's TaxTaskEntity: a tax task (itc_taxtask row) as the tax task jobs read it.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;

public class TaxTaskEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String taskStatus;
    private String taxTaskType;
    private long orgId;
    private boolean needDeclare;
    private TaxPeriodEntity taxPeriod;
    private final List<Long> taxUnitIds = new ArrayList<>();
    private DynamicObject taxTask;
    private Map<Long, DynamicObject> taxItemMap = new HashMap<>();

    /** Reads the task row and keeps it (getTaxTask). */
    public void initBy(DynamicObject taxTaskDy) {
        lightWeightInitBy(taxTaskDy);
        this.taxTask = taxTaskDy;
    }

    /** Reads the header, the tax period and the tax units of the task row without keeping the row. */
    public void lightWeightInitBy(DynamicObject taxTaskDy) {
        this.id = taxTaskDy.getLong("id");
        this.number = taxTaskDy.getString("number");
        this.name = taxTaskDy.getString("name");
        this.taskStatus = taxTaskDy.getString("taskstatus");
        this.taxTaskType = taxTaskDy.getString("taxtasktype");
        this.orgId = taxTaskDy.getLong("org");
        this.needDeclare = taxTaskDy.getBoolean("needdeclare");
        this.taxPeriod = new TaxPeriodEntity(taxTaskDy.getLong("taxperiod"), taxTaskDy.getDate("taxperiod.startdate"),
                taxTaskDy.getDate("taxperiod.enddate"), true);
        taxUnitIds.clear();
        DynamicObjectCollection unitEntries = taxTaskDy.getDynamicObjectCollection("taxtaskunitentry");
        if (unitEntries != null) {
            for (DynamicObject unitEntry : unitEntries) {
                taxUnitIds.add(unitEntry.getLong("taxunit"));
            }
        }
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public String getTaxTaskType() {
        return taxTaskType;
    }

    public long getOrgId() {
        return orgId;
    }

    public TaxPeriodEntity getTaxPeriod() {
        return taxPeriod;
    }

    public List<Long> getTaxUnitIds() {
        return taxUnitIds;
    }

    /** The task row given to initBy (null after lightWeightInitBy). */
    public DynamicObject getTaxTask() {
        return taxTask;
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
        Date start = taxPeriod == null ? null : taxPeriod.getStartDate();
        if (start == null) {
            return 0;
        }
        LocalDate date = start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return date.getYear() * 100 + date.getMonthValue();
    }
}
