/*
 * Splits imported tax file bills (itc_taxfilebill) into one kind of sub-entity record. The
 * splitters are found by ServiceLoader and run by AbstractBillSplitter.doSplitBills in ascending
 * priority.
 */
package kd.sit.itc.business.taxfile.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 档案导入单据拆分器
 */
public interface BillSplitter {

    /**
     * 拆分单据
     *
     * @param bills            导入的单据
     * @param taxFileOpContext 档案操作上下文
     * @param nullFieldSet     entity -> bill key -> fields cleared on import
     * @return failed bills carry their message
     */
    BatchResult<DynamicObject> splitBills(List<DynamicObject> bills, TaxFileOpContext taxFileOpContext,
                                          Map<String, Map<String, Set<String>>> nullFieldSet);

    /**
     * A lower value runs first.
     */
    default int priority() {
        return 0;
    }
}
