/*
 * Notifies the source systems which of their rows changed status after any tax task guide
 * operation, publishing one message per source type. afterBatchOperation returns at once for
 * locally calculated tasks, otherwise waits three seconds. It then walks every source row in
 * srcDataMap, drops those shouldSkip rejects, and nests the remaining raw data keys by source
 * type, raw calculation task number and business status. Each source-type map is published with
 * the operation record id and op type added. Its priority of 10000 sorts it after lower-valued
 * listeners such as TaxDataBasicBatchListener.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.SrcStatus;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 工资数据状态变更的批量监听器
 */
public class SalaryDataStatusBatchListener implements TaxTaskGuideOpBatchListener {
    /**
     * Key under which the operation record id travels in each published message, next to the
     * operateType key.
     */
    private static final String OPERATE_KEY_MQ = "__operateKey__";

    private static final Log LOGGER = LogFactory.getLog(SalaryDataStatusBatchListener.class);

    @Override
    public int priority() {
        return 10000;
    }

    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        // Matches every operation, so it registers for all op types. Filtering happens per row in
        // shouldSkip instead.
        return true;
    }

    @Override
    public void registerKDTX(Param param) {
        ECGlobalSession.register("swc", "itc", "SalaryDataStatusBatchListenerService", param, TaxTaskGuideOpListenerFactory.KDTX_S_ITC_TAXDATA_SALARYDATASTATUS);
    }

    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> data, Map<Long, List<DynamicObject>> srcDataMap, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {
        // Locally calculated tasks publish nothing and still report success.
        if(taxTaskEntity.isLocalCal()) {
            return BaseResult.success(null);
        }

        String operateKey = taxTaskOpRecord.getString("id");
        String opType = taxTaskOpRecord.getString("optype");

        try {
            // 发送消息前等待3秒
            TimeUnit.SECONDS.sleep(3);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so callers can still observe it; the method then carries
            // on and publishes anyway.
            Thread.currentThread().interrupt();
        }
        // srcType->rawTaskNumber->bizStatus->srcDataKeySet
        Map<String, Map<String, Map<String, Set<String>>>> srcTypeStatusKeyMap = new HashMap<>(16);
        for (List<DynamicObject> srcData : srcDataMap.values()) {
            for (DynamicObject obj : srcData) {
                String bizStatus = obj.getString("bizstatus");
                String srcStatus = obj.getString("taxdatabasic.srcstatus");
                // Rows with an empty srcstatus are never skipped. shouldSkip runs only on a
                // non-empty status, because it compares that string.
                if (StringUtils.isNotEmpty(srcStatus) && shouldSkip(opType, obj, srcStatus)) {
                    continue;
                }

                String srcType = obj.getString("taxdatabasic.rawtype");
                String srcDataKey = obj.getString("taxdatabasic.rawdatakey");
                String rawTaskNumber = obj.getString("taxdatabasic.rawcaltask.number");
                // computeIfAbsent creates each level on first use, and duplicate keys collapse in
                // the set. Example: two rows of type A, task T1, status B, both with key k1, give
                // A -> T1 -> B -> {k1}.
                Map<String, Map<String, Set<String>>> taskStatusKeyMap = srcTypeStatusKeyMap.computeIfAbsent(srcType, key -> new HashMap<>(16));
                Map<String, Set<String>> statusKeyMap = taskStatusKeyMap.computeIfAbsent(rawTaskNumber, key -> new HashMap<>(16));
                Set<String> keys = statusKeyMap.computeIfAbsent(bizStatus, key -> new HashSet<>(16));
                keys.add(srcDataKey);
            }
        }

        for (Map.Entry<String, Map<String, Map<String, Set<String>>>> srcTypeStatusKeyEntry : srcTypeStatusKeyMap.entrySet()) {
            String srcType = srcTypeStatusKeyEntry.getKey();
            // The grouped map is copied into an Object-valued map, so the two string fields can be
            // added alongside the task-number keys without changing srcTypeStatusKeyMap.
            Map<String, Object> statusKeyMap = Maps.newHashMap(srcTypeStatusKeyEntry.getValue());
            try {
                statusKeyMap.put(OPERATE_KEY_MQ, operateKey);
                statusKeyMap.put("operateType", opType);
                // The topic is the fixed prefix plus the source type. A publish failure for one
                // type is logged and the loop continues, so the method still returns success.
                HRProducerServiceHelper.publish("swc", "itc_tax_task_srcdata_chang_" + srcType, statusKeyMap);
            } catch (Exception e) {
                LOGGER.warn("Error when SalaryDataStatusListener.afterDoOperation", e);
            }
        }

        return BaseResult.success(null);
    }


    private static boolean shouldSkip(String opType, DynamicObject srcData, String srcStatus) {
        // Codes are compared as strings, so the at-or-after-audited test depends on the lexical
        // order of the status codes.
        if (srcStatus.compareTo(SrcStatus.AUDITED.getCode()) >= 0) {
            // 状态不早于已审核的数据跳过
            return true;
        }

        String feedBackResult = srcData.getString("feedbackoprecord.result");
        String reportResult = srcData.getString("reportoprecord.result");
        if (SrcStatus.RECEIVED.getCode().equals(srcStatus)
                && YesOrNoEnum.isYes(feedBackResult)
                && !YesOrNoEnum.isYes(reportResult)) {
            // 已接收、反馈成功但申报未成功的数据跳过
            return true;
        }

        return false;
    }

}
