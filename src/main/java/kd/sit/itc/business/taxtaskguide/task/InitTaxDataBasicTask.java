/*
 * Initialises the tax personnel rows (itc_taxdatabasic) of one tax task on worker threads. The
 * data are tax file version ids; queryData turns each list into units holding the versions, and
 * handleData builds the rows and saves each batch in its own transaction. When all batches are
 * done, afterHandleDataBatch releases the task's init lock taken with lockUuid, which ends the
 * task's initialisation.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtask.PreTaxDataBasicUnit;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.watch.lock.TaxTaskInitLock;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 个税人员初始化任务
 */
public class InitTaxDataBasicTask extends AssignMultiThreadTask<PreTaxDataBasicUnit> {

    private static final Log LOGGER = LogFactory.getLog(InitTaxDataBasicTask.class);

    /**
     * The task whose personnel rows are built, read by every batch and by the unlock at the end.
     */
    private final TaxTaskEntity taxTaskEntity;

    /**
     * 可为空：无界面运行时不显示进度条
     */
    private final IFormView view;

    /**
     * 初始化锁的uuid
     */
    private final String lockUuid;

    /**
     * lockUuid must be the uuid that was used to take the task's init lock, because the same pair
     * is given to unlock when all batches are done.
     */
    public InitTaxDataBasicTask(TaxTaskEntity taxTaskEntity, IFormView view, String lockUuid) {
        this.taxTaskEntity = taxTaskEntity;
        this.view = view;
        this.lockUuid = lockUuid;
    }

    @Override
    protected List<PreTaxDataBasicUnit> queryData(String key, List<?> data) {
        List<Long> taxFileIds = Lists.newArrayListWithExpectedSize(data.size());
        for (Object obj : data) {
            // Each element must be a Long tax file version id; any other type throws
            // ClassCastException here.
            taxFileIds.add((Long) obj);
        }
        // Only the units the helper returns become data, in the iteration order of the map's
        // values.
        Map<Long, PreTaxDataBasicUnit> unitMap = InitTaxDataBasicHelper.getPreTaxDataBasicUnitMap(taxFileIds);
        LOGGER.info("task number is {}, InitTaxDataBasicTask queryData size is {}", taxTaskEntity.getNumber(), unitMap.size());
        return Lists.newArrayList(unitMap.values());
    }

    @Override
    protected BatchResult<PreTaxDataBasicUnit> handleData(DataBatch<PreTaxDataBasicUnit> dataBatch) {
        List<PreTaxDataBasicUnit> units = dataBatch.getDataList();
        // An empty batch counts as a success and saves nothing.
        if (CollectionUtils.isEmpty(units)) {
            return new BatchResult<>(Boolean.TRUE, units);
        }
        // The rows are built before the transaction opens, so only the save runs inside it.
        List<DynamicObject> newTaxDataBasic = InitTaxDataBasicHelper.createNewTaxDataBasic(taxTaskEntity, units, null);
        // requiresNew gives each batch its own transaction, so a batch that fails does not roll
        // back the batches already saved.
        TXHandle txHandle = TX.requiresNew();
        try {
            new HRBaseServiceHelper("itc_taxdatabasic").save(newTaxDataBasic.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            // On a failed save the whole batch is rolled back and reported as failed with all of
            // its units.
            txHandle.markRollback();
            LOGGER.error("InitTaxDataBasicTask save newTaxDataBasic occur exception:", e);
            return new BatchResult<>(Boolean.FALSE, units);
        } finally {
            // Closing the handle in finally ends the transaction on both the success and the
            // failure path.
            txHandle.close();
        }
        LOGGER.info("task number is {}, InitTaxDataBasicTask batch {} saved {}", taxTaskEntity.getNumber(),
                dataBatch.getBatchIndex(), newTaxDataBasic.size());
        return new BatchResult<>(Boolean.TRUE, units);
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // With no view the default handler is used and no progress bar is shown.
        if (Objects.isNull(view)) {
            return ProcessHandler.DEFAULT;
        }
        // The handler is stored in the inherited field so that afterHandleDataBatch can close the
        // same handler later.
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        cond.put("fieldVal", new HashMap<>(2));
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        labelVal.put("title", ResManager.loadKDString("正在初始化个税人员", "InitTaxDataBasicTask_0", "sit-itc-business"));
        cond.put("labelVal", labelVal);
        processHandler.open(view, ResManager.loadKDString("初始化个税人员进度条", "InitTaxDataBasicTask_1", "sit-itc-business"), cond);
        return processHandler;
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        // The page is asked to refresh, whatever the final status.
        result.put("processCallbackOp", "refresh");
        return result;
    }

    @Override
    protected BaseResult<PreTaxDataBasicUnit> afterHandleDataBatch(int status) {
        // The unlock is in finally, so the init lock is released even when closing the progress
        // bar throws.
        try {
            // The handler was opened only when a view exists, and this check matches that.
            if (view != null) {
                processHandler.close(closeParams(status));
            }
        } finally {
            // 释放初始化锁，任务初始化完成
            TaxTaskInitLock.unlock(taxTaskEntity.getId(), lockUuid);
            LOGGER.info("task number is {}, InitTaxDataBasicTask finished with status {}", taxTaskEntity.getNumber(), status);
        }
        // The base result is taken after the lock has been released.
        return super.afterHandleDataBatch(status);
    }
}
