/*
 * KDTX service registered by LockStatusListener: on commit it decodes the Base64 arguments that
 * TaxTaskGuideOpListenerFactory put into the param, lets the listener reset the rolled-back tax
 * data and their source rows, and saves the rows it reset.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.ECService;
import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public class LockStatusListenerService implements ECService {

    private static final Log LOGGER = LogFactory.getLog(LockStatusListenerService.class);

    @Override
    @SuppressWarnings("unchecked")
    public void execute(Param param) {
        BatchResult<DynamicObject> data = (BatchResult<DynamicObject>) SerializationUtils.deSerializeFromBase64((String) param.get("data"));
        Map<Long, List<DynamicObject>> srcDataMap = (Map<Long, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64((String) param.get("srcDataMap"));
        DynamicObject taxTaskOpRecord = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) param.get("taxTaskOpRecord"));
        TaxTaskEntity taxTaskEntity = (TaxTaskEntity) SerializationUtils.deSerializeFromBase64((String) param.get("taxTaskEntity"));
        TaxTaskGuideStepCaseInfo caseInfo = (TaxTaskGuideStepCaseInfo) SerializationUtils.deSerializeFromBase64((String) param.get("caseInfo"));

        BaseResult<?> result = new LockStatusListener().afterBatchOperation(data, srcDataMap, taxTaskOpRecord, taxTaskEntity, caseInfo);
        List<DynamicObject> taxDataList = data.getSuccessResult();
        if (!result.isSuccess() || CollectionUtils.isEmpty(taxDataList)) {
            return;
        }
        // 保存重置后的算薪数据及其原始数据
        List<DynamicObject> rawDataList = new ArrayList<>(taxDataList.size());
        for (DynamicObject taxData : taxDataList) {
            List<DynamicObject> rawData = srcDataMap.get(taxData.getLong("id"));
            if (!CollectionUtils.isEmpty(rawData)) {
                rawDataList.addAll(rawData);
            }
        }
        new HRBaseServiceHelper("itc_taxdata").save(taxDataList.toArray(new DynamicObject[0]));
        if (!rawDataList.isEmpty()) {
            new HRBaseServiceHelper("itc_taxrawdata").save(rawDataList.toArray(new DynamicObject[0]));
        }
        LOGGER.info("LockStatusListenerService: task {}, reset {} tax data and {} raw data", taxTaskEntity.getNumber(),
                taxDataList.size(), rawDataList.size());
    }
}
