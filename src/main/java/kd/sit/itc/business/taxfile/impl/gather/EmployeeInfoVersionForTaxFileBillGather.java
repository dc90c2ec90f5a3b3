/*
 * Runs EmployeeInfoVersionGather's logic unchanged against "itc_taxfilebill" instead of
 * "itc_taxfile".
 */
package kd.sit.itc.business.taxfile.impl.gather;

/**
 * 个税档案变更单数据收集器
 */
public class EmployeeInfoVersionForTaxFileBillGather extends EmployeeInfoVersionGather{

    @Override
    public String extraInfoEntity() {
        return "itc_taxfilebill";
    }
}
