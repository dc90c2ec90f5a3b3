/*
 * Listens to a whole tax task guide operation once it has finished. The factory asks match with
 * the operation record; a matching listener registers itself with the distributed transaction
 * session, and the registered service later calls afterOperation.
 */
package kd.sit.itc.common.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.Param;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 报税任务引导操作监听器
 */
public interface TaxTaskGuideOpListener {

    /**
     * A lower value registers first.
     */
    default int priority() {
        return 0;
    }

    boolean match(DynamicObject taxTaskOpRecord);

    void registerKDTX(Param param);

    BaseResult<?> afterOperation(BatchResult<?> res, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity,
                                 TaxTaskGuideStepCaseInfo caseInfo);
}
