/*
 * Listens to a tax task guide operation that changed tax data rows in batches. The factory asks
 * match with the operation record; a matching listener registers itself with the distributed
 * transaction session, and the registered service later calls afterBatchOperation.
 */
package kd.sit.itc.common.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.Param;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 报税任务引导操作批量监听器
 */
public interface TaxTaskGuideOpBatchListener {

    /**
     * A lower value registers first.
     */
    default int priority() {
        return 0;
    }

    boolean match(DynamicObject taxTaskOpRecord);

    void registerKDTX(Param param);

    /**
     * @param res             tax data rows of the operation
     * @param srcDataMap      tax data (category row) id -> its source rows
     * @param taxTaskOpRecord 操作记录
     * @param taxTaskEntity   个税任务
     * @param caseInfo        步骤信息
     */
    BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> res, Map<Long, List<DynamicObject>> srcDataMap,
                                      DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo);
}
