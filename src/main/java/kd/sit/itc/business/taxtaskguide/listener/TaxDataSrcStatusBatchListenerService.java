/*
 * KDTX service registered by TaxDataSrcStatusBatchListener: on commit it decodes the Base64
 * arguments that TaxTaskGuideOpListenerFactory put into the param and lets the listener recount
 * the task's tax files.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.ECService;
import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * This service needs no source map and calls afterOperation instead of afterBatchOperation, so it
 * implements ECService itself rather than extending BatchListenerService.
 */
public class TaxDataSrcStatusBatchListenerService implements ECService {

    private static final Log LOGGER = LogFactory.getLog(TaxDataSrcStatusBatchListenerService.class);

    @Override
    public void execute(Param param) {
        // The batch is decoded with a wildcard element type, because it is only passed on to the
        // listener.
        BatchResult<?> data = (BatchResult<?>) SerializationUtils.deSerializeFromBase64((String) param.get("data"));
        DynamicObject taxTaskOpRecord = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) param.get("taxTaskOpRecord"));
        TaxTaskEntity taxTaskEntity = (TaxTaskEntity) SerializationUtils.deSerializeFromBase64((String) param.get("taxTaskEntity"));
        TaxTaskGuideStepCaseInfo caseInfo = (TaxTaskGuideStepCaseInfo) SerializationUtils.deSerializeFromBase64((String) param.get("caseInfo"));

        // The listener's result is only logged; this service saves nothing itself.
        BaseResult<?> result = new TaxDataSrcStatusBatchListener().afterOperation(data, taxTaskOpRecord, taxTaskEntity, caseInfo);
        LOGGER.info("TaxDataSrcStatusBatchListenerService: task {}, success {}", taxTaskEntity.getNumber(), result.isSuccess());
    }
}
