/*
 * Where the user stands on the tax task guide page: the step code and the current tab, read as a
 * two-character tab type and a numeric tab value (the tax category id of the tab).
 */
package kd.sit.itc.common.model;

import java.io.Serializable;

/**
 * 报税任务引导页步骤信息
 */
public class TaxTaskGuideStepCaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String stepCode;

    private String tabType;

    private Long tabValue;

    public String getStepCode() {
        return stepCode;
    }

    public void setStepCode(String stepCode) {
        this.stepCode = stepCode;
    }

    public String getTabType() {
        return tabType;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public Long getTabValue() {
        return tabValue;
    }

    public void setTabValue(Long tabValue) {
        this.tabValue = tabValue;
    }
}
