/*
 * Resets each successfully processed tax data row after a feedback rollback. It attaches records
 * derived from the operation record as the import, declare and confirm records, and copies each
 * entry's calculated value into its item value. It then does the same for the source rows grouped
 * under that tax data id. match limits it to the rollback-feedback operation. registerKDTX hands
 * the factory's serialized parameters to the distributed transaction session under the lock-status
 * key.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.api.SitAppReportService;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public class LockStatusListener implements TaxTaskGuideOpBatchListener {
    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        String opType = taxTaskOpRecord.getString("optype");

        return TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getCode().equals(opType);
    }

    @Override
    public void registerKDTX(Param param) {
        // The param was filled by the factory with the Base64-serialized batch result, source map,
        // operation record, task and case info.
        ECGlobalSession.register("swc", "itc", "LockStatusListenerService", param, TaxTaskGuideOpListenerFactory.KDTX_S_ITC_TAXDATA_LOCKSTATUS);
    }

    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> res, Map<Long, List<DynamicObject>> srcDataMap, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {
        List<DynamicObject> taxDataList = res.successResult();
        // With no successful rows there is nothing to reset, so it returns success before looking
        // up the report service.
        if (CollectionUtils.isEmpty(taxDataList)) {
            return BaseResult.success(null);
        }
        SitAppReportService reportService = SitAppReportService.lookUpSitAppReportService("itc");
        // The three records are built once, before the loop. The same instances are set on every
        // tax data row and every source row, so all of them share identical import, declare and
        // confirm records.
        DynamicObject importRecord = reportService.cloneTaxTaskRecord(taxTaskOpRecord, TaxTaskGuideOpEnum.IMPORT);
        DynamicObject reportRecord = reportService.cloneTaxTaskRecord(taxTaskOpRecord, TaxTaskGuideOpEnum.DECLARE);
        DynamicObject confirmRecord = reportService.cloneTaxTaskRecord(taxTaskOpRecord, TaxTaskGuideOpEnum.CONFIRM);
        for (DynamicObject taxData : taxDataList) {
            taxData.set("importoprecord", importRecord);
            taxData.set("reportoprecord", reportRecord);
            taxData.set("confirmoprecord", confirmRecord);
            DynamicObjectCollection itemDataList = taxData.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(itemDataList)) {
                for (DynamicObject itemData : itemDataList) {
                    // The item value is overwritten with the calculated value, so whatever was in
                    // itemvalue before the rollback is replaced.
                    itemData.set("itemvalue", itemData.get("calvalue"));
                }
            }

            long taxDataId = taxData.getLong("id");
            // Source rows are keyed by tax data id. A tax data row with no entry, or an empty
            // list, only gets its own fields reset and the loop moves on.
            List<DynamicObject> rawDataList = srcDataMap.get(taxDataId);
            if (CollectionUtils.isEmpty(rawDataList)) {
                continue;
            }

            // Source rows get the same three records and the same calvalue-to-itemvalue copy as
            // their tax data row.
            for (DynamicObject rawData : rawDataList) {
                rawData.set("importoprecord", importRecord);
                rawData.set("reportoprecord", reportRecord);
                rawData.set("confirmoprecord", confirmRecord);
                DynamicObjectCollection rawItemDataList = rawData.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(rawItemDataList)) {
                    for (DynamicObject itemData : rawItemDataList) {
                        itemData.set("itemvalue", itemData.get("calvalue"));
                    }
                }
            }
        }

        return BaseResult.success(null);
    }
}
