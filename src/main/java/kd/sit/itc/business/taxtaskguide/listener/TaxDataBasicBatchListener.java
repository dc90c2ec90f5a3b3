/*
 * Recounts, after a feedback rollback, how many live raw data rows each affected tax file still
 * has for the task's month, and stores the result on its tax data basic record.
 * afterBatchOperation collects basic ids and file ids from the successful rows and loads the basic
 * records. It then loads raw data rows for those files, year-month and task whose status is not E,
 * and groups their basic ids by file. Each basic record gets srcrefnum 0, 1 or 2. Files with
 * nothing left have their raw data basic rows marked E, and both writes run under one transaction
 * handle. Priority 10 sorts it ahead of higher-valued listeners.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public class TaxDataBasicBatchListener implements TaxTaskGuideOpBatchListener {
    private static final Log LOGGER = LogFactory.getLog(TaxDataBasicBatchListener.class);


    @Override
    public int priority() {
        return 10;
    }

    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        String opType = taxTaskOpRecord.getString("optype");

        return TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getCode().equals(opType);
    }

    @Override
    public void registerKDTX(Param param) {
        ECGlobalSession.register("swc", "itc", "TaxDataBasicBatchListenerService", param, TaxTaskGuideOpListenerFactory.KDTX_S_ITC_TAXDATA_TAXDATABASIC);
    }

    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> res, Map<Long, List<DynamicObject>> srcDataMap, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {
        List<DynamicObject> taxDataSuccess = res.getSuccessResult();
        if (CollectionUtils.isEmpty(taxDataSuccess)) {
            return BaseResult.success(null);
        }

        // Both sets are sized to the success count. Rows sharing a basic record or a file collapse
        // to one entry.
        Set<Long> dataBasicIds = Sets.newHashSetWithExpectedSize(taxDataSuccess.size());
        Set<Long> fileIds = Sets.newHashSetWithExpectedSize(taxDataSuccess.size());
        for (DynamicObject dataSuccess : taxDataSuccess) {
            dataBasicIds.add(dataSuccess.getLong("taxdatabasic.id"));
            fileIds.add(dataSuccess.getLong("taxfile.boid"));
        }

        int yearMonth = taxTaskEntity.yearMonth();
        Long taskId = taxTaskEntity.getId();
        HRBaseServiceHelper basicServiceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        // Only id, file and srcrefnum are loaded, since srcrefnum is the only field written back.
        DynamicObject[] dataBasics = basicServiceHelper.query("id,taxfile.boid,srcrefnum", new QFilter[]{new QFilter("id", "in", dataBasicIds)});

        HRBaseServiceHelper rawDataServiceHelper = new HRBaseServiceHelper("itc_taxrawdata");
        QFilter fileIdFilter = new QFilter("taxfile.boid", "in", fileIds);
        QFilter yearMonthFilter = new QFilter("yearmonth", "=", yearMonth);
        QFilter taskIdFilter = new QFilter("taxtask.id", "=", taskId);
        // Rows already marked E are excluded. E is also what this method writes for abandoned
        // files, so counts only consider rows not yet marked.
        QFilter statusFilter = new QFilter("status", "!=", "E");
        Map<Long, Set<Long>> rawBasicOfFile = Maps.newHashMapWithExpectedSize(dataBasics.length);
        DynamicObject[] rawDataArr = rawDataServiceHelper.query("id,taxdatabasic.id,taxfile.boid", new QFilter[]{fileIdFilter, yearMonthFilter, taskIdFilter, statusFilter});
        for (DynamicObject object : rawDataArr) {
            // Collects, per file, the distinct basic ids its raw rows reference. Several raw rows
            // pointing at one basic record count once.
            Set<Long> rawBasicIds = rawBasicOfFile.computeIfAbsent(object.getLong("taxfile.boid"), ky -> Sets.newHashSetWithExpectedSize(8));
            rawBasicIds.add(object.getLong("taxdatabasic.id"));
        }

        Set<Long> abandonTaxFileIds = Sets.newHashSetWithExpectedSize(dataBasics.length);
        for (DynamicObject dataBasic : dataBasics) {
            long fileBoId = dataBasic.getLong("taxfile.boid");
            Set<Long> rawBasicIds = rawBasicOfFile.get(fileBoId);
            // Example: raw rows referencing basic ids {5} give 1, {5, 9} give 2, and no rows give
            // 0 and queue the file for abandonment. The stored value is the distinct count, capped
            // at 2.
            if(CollectionUtils.isEmpty(rawBasicIds)) {
                abandonTaxFileIds.add(fileBoId);
                dataBasic.set("srcrefnum", SrcRefNumEnums.NO_REF.getCode());
            } else if(rawBasicIds.size() == 1){
                dataBasic.set("srcrefnum", "1");
            } else {
                dataBasic.set("srcrefnum", "2");
            }
        }

        // The save and the status update share this handle, so a failure in either marks both for
        // rollback.
        TXHandle required = TX.required();
        try {
            basicServiceHelper.save(dataBasics);
            if (!CollectionUtils.isEmpty(abandonTaxFileIds)) {
                HRBaseServiceHelper rawDataBasicServiceHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
                QFilter taxFileFilter = new QFilter("taxfile.boid", "in", abandonTaxFileIds);
                // Reuses the month, task and not-E filters, so only live raw data basic rows of
                // abandoned files are touched.
                DynamicObject[] query = rawDataBasicServiceHelper.query("id,status", new QFilter[]{taxFileFilter, yearMonthFilter, taskIdFilter, statusFilter});
                if (!ArrayUtils.isEmpty(query)) {
                    for (DynamicObject object : query) {
                        object.set("status", "E");
                    }
                }
                rawDataBasicServiceHelper.update(query);
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown after rollback is marked; the method
            // returns a failure with its message to its caller.
            required.markRollback();
            LOGGER.error("By Robin afterBatchOperation error", e);
            return BaseResult.fail(e.getMessage());
        } finally{
            // Closing in finally releases the handle on both the success and the failure path.
            required.close();
        }

        return BaseResult.success(null);
    }
}
