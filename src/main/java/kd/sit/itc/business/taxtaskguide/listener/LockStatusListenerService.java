/*
 * KDTX service registered by LockStatusListener: on commit it lets the listener reset the
 * rolled-back tax data and their source rows, and saves the rows it reset.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * This service adds a save step after the listener, so the rows the listener reset are written
 * back.
 */
public class LockStatusListenerService extends BatchListenerService {

    @Override
    protected TaxTaskGuideOpBatchListener listener() {
        // A new listener is made for each commit.
        return new LockStatusListener();
    }

    @Override
    protected void afterListener(BaseResult<?> result, BatchResult<DynamicObject> data,
                                 Map<Long, List<DynamicObject>> srcDataMap, TaxTaskEntity taxTaskEntity) {
        List<DynamicObject> taxDataList = data.getSuccessResult();
        // Nothing is saved when the listener failed or when no tax data row succeeded.
        if (!result.isSuccess() || CollectionUtils.isEmpty(taxDataList)) {
            return;
        }
        // 保存重置后的算薪数据及其原始数据
        List<DynamicObject> rawDataList = new ArrayList<>(taxDataList.size());
        for (DynamicObject taxData : taxDataList) {
            // srcDataMap is keyed by tax data id. A row without source entries adds nothing to
            // rawDataList.
            List<DynamicObject> rawData = srcDataMap.get(taxData.getLong("id"));
            if (!CollectionUtils.isEmpty(rawData)) {
                rawDataList.addAll(rawData);
            }
        }
        // The tax data rows are saved first. Source rows are saved only when at least one was
        // collected.
        new HRBaseServiceHelper("itc_taxdata").save(taxDataList.toArray(new DynamicObject[0]));
        if (!rawDataList.isEmpty()) {
            new HRBaseServiceHelper("itc_taxrawdata").save(rawDataList.toArray(new DynamicObject[0]));
        }
    }
}
