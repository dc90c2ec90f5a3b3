/*
 * Base of the KDTX services registered by the batch listeners: on commit it decodes the Base64
 * arguments that TaxTaskGuideOpListenerFactory put into the param and lets the listener run.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.ECService;
import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * Subclasses supply the listener and may override afterListener to act on its result. Each commit
 * runs one decode, one listener call and then the hook.
 */
public abstract class BatchListenerService implements ECService {

    private static final Log LOGGER = LogFactory.getLog(BatchListenerService.class);

    /**
     * This is called once per execute. The shown subclasses return a new listener each time, so no
     * state is kept between commits.
     */
    protected abstract TaxTaskGuideOpBatchListener listener();

    /**
     * Called after the listener ran, with what it was given.
     */
    protected void afterListener(BaseResult<?> result, BatchResult<DynamicObject> data,
                                 Map<Long, List<DynamicObject>> srcDataMap, TaxTaskEntity taxTaskEntity) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(Param param) {
        // Every argument is read under the key the factory wrote and decoded from its Base64
        // string. A key that differs on either side leaves that argument unset here.
        BatchResult<DynamicObject> data = (BatchResult<DynamicObject>) SerializationUtils.deSerializeFromBase64((String) param.get("data"));
        Map<Long, List<DynamicObject>> srcDataMap = (Map<Long, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64((String) param.get("srcDataMap"));
        DynamicObject taxTaskOpRecord = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) param.get("taxTaskOpRecord"));
        TaxTaskEntity taxTaskEntity = (TaxTaskEntity) SerializationUtils.deSerializeFromBase64((String) param.get("taxTaskEntity"));
        TaxTaskGuideStepCaseInfo caseInfo = (TaxTaskGuideStepCaseInfo) SerializationUtils.deSerializeFromBase64((String) param.get("caseInfo"));

        // The listener gets all five decoded arguments together with the operation record.
        BaseResult<?> result = listener().afterBatchOperation(data, srcDataMap, taxTaskOpRecord, taxTaskEntity, caseInfo);
        LOGGER.info("{}: task {}, success {}", getClass().getSimpleName(), taxTaskEntity.getNumber(), result.isSuccess());
        // The hook runs whether or not the listener succeeded; the subclass checks the result
        // itself.
        afterListener(result, data, srcDataMap, taxTaskEntity);
    }
}
