/*
 * Keeps the file count on a tax task current after operations that refer source data or roll that
 * reference back. match accepts the four refer and rollback-refer operations. It accepts a
 * feedback rollback only when GlobalParam holds a nonzero raw calculation task id. registerKDTX
 * queues the call under the source-status key, and afterOperation recounts through
 * TaxTaskServiceHelper.countFileForTask and returns that result.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.common.api.TaxTaskGuideOpListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;

/**
 * 明细数据状态监听器，更新计算任务中的文件数量
 */
public class TaxDataSrcStatusBatchListener implements TaxTaskGuideOpListener {
    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        String opType = taxTaskOpRecord.getString("optype");

        if (TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA.getCode().equals(opType)
                || TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA.getCode().equals(opType)
                || TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON.getCode().equals(opType)
                || TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK.getCode().equals(opType)) {
            return true;
        } else if (TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getCode().equals(opType)) {
            // A missing or zero id in GlobalParam makes a feedback rollback not match, so no
            // recount is queued for it.
            Long rawCalTaskId = (Long)GlobalParam.get("feedbackRollback_rawCalTaskId");
            return !(rawCalTaskId == null || rawCalTaskId.equals(0L));
        } else {
            return false;
        }
    }

    @Override
    public void registerKDTX(Param param) {
        ECGlobalSession.register("swc", "itc", "TaxDataSrcStatusBatchListenerService", param, TaxTaskGuideOpListenerFactory.KDTX_S_ITC_TAXDATA_TAXDATASRCSTATUS);
    }

    public BaseResult<?> afterOperation(BatchResult<?> res, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {
        return TaxTaskServiceHelper.countFileForTask(taxTaskEntity);
    }
}
