/*
 * Updates a batch of tax data basic records against a known set of tax files and saves them in
 * their own transaction, reporting the batch result and optionally driving a progress bar. The
 * async framework calls queryData to turn raw rows into PreTaxDataBasicUnit objects and then
 * handleData on each batch. syncExecute runs the same two steps once on the calling thread.
 * handleData splits records into three groups: updated, abandoned (status E) and not updated. It
 * then saves all of them together. The view, task entity and tax file id map are fixed at
 * construction and shared by every batch.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtask.PreTaxDataBasicUnit;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignDataBatch;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

public class UpdateAssignTaxDataBasicTask extends AssignMultiThreadTask<PreTaxDataBasicUnit> {

    private static final Log LOGGER = LogFactory.getLog(UpdateAssignTaxDataBasicTask.class);

    private final IFormView view;

    private final TaxTaskEntity taxTaskEntity;

    /**
     * Keyed by tax file boid; the value is passed on as the tax file id for the update. A record
     * whose boid has no entry here is abandoned rather than updated.
     */
    private final Map<Long, Long> allTaxFileIdMap;

    public UpdateAssignTaxDataBasicTask(IFormView view, TaxTaskEntity taxTaskEntity, Map<Long, Long> allTaxFileIdMap) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.allTaxFileIdMap = allTaxFileIdMap;
    }

    /**
     * The key argument is not used; every row in data is converted through InitTaxDataBasicHelper,
     * and the logs compare input and output sizes.
     */
    @Override
    protected List<PreTaxDataBasicUnit> queryData(String key, List<?> data) {
        LOGGER.info("task number is {}, invoke queryData and data length is {}",
                taxTaskEntity.getNumber(), data.size());
        List<PreTaxDataBasicUnit> preTaxDataBasicUnits =
                InitTaxDataBasicHelper.taxDataBasicDyList2PreTaxDataBasicUnitList(data);
        LOGGER.info("task number is {}, invoke queryData and the preTaxDataBasicUnits size is {}",
                taxTaskEntity.getNumber(), preTaxDataBasicUnits.size());
        return preTaxDataBasicUnits;
    }

    @Override
    protected BatchResult<PreTaxDataBasicUnit> handleData(DataBatch<PreTaxDataBasicUnit> dataBatch) {
        LOGGER.info("task number is {}, UpdateAssignTaxDataBasicTask begin handleData",
                taxTaskEntity.getNumber());

        List<PreTaxDataBasicUnit> preTaxDataBasicUnitList = dataBatch.getDataList();

        List<DynamicObject> taxDataBasicDyList = preTaxDataBasicUnitList.stream()
                .map(PreTaxDataBasicUnit::getTaxDataBasic).collect(Collectors.toList());

        LOGGER.info("task number is {}, invoke handleData and taxDataBasicDyList length is {}",
                taxTaskEntity.getNumber(), taxDataBasicDyList.size());

        // An empty batch is reported as successful without any save, so no transaction is opened
        // for it.
        if (CollectionUtils.isEmpty(taxDataBasicDyList)) {
            return new BatchResult<>(true, preTaxDataBasicUnitList);
        }

        // Records are keyed by taxfile.boid, and the merge function keeps the first record on a
        // duplicate key. If two records share boid 101, only the first one takes part in the
        // update and save below. The returned BatchResult still lists every unit of the batch.
        Map<Long, DynamicObject> taxDataBasicDysMap = taxDataBasicDyList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("taxfile.boid"), dy -> dy, (k1, k2) -> k1));

        Map<Long, DynamicObject> unUpdatedTaxDataBasic = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());

        // Both maps go to the helper. The loop below reads only what is left in taxDataBasicDysMap
        // after this call, and unUpdatedTaxDataBasic is saved unchanged by this class.
        InitTaxDataBasicHelper.filterUpdatedTaxDataBasic(taxDataBasicDysMap, unUpdatedTaxDataBasic);

        LOGGER.info("task number is {}, invoke handleData and after filter the taxDataBasicDysMap keyset is {}",
                taxTaskEntity.getNumber(), taxDataBasicDysMap.keySet().toString());

        LOGGER.info("task number is {}, invoke handleData and after filter the unUpdatedTaxDataBasic keyset is {}",
                taxTaskEntity.getNumber(), unUpdatedTaxDataBasic.keySet().toString());

        InitTaxDataBasicHelper.filterUpdatedChangeTypeAndDeclareStatusTaxDataBasic(unUpdatedTaxDataBasic);

        List<DynamicObject> abandonedTaxDataBasicDys =
                Lists.newArrayListWithExpectedSize(taxDataBasicDyList.size());

        Map<Long, DynamicObject> updateTaxDataBasicMap =
                Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());

        Map<Long, Long> updatedTaxFileIdMap = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());

        // Second split on the remaining records. For example, with allTaxFileIdMap {101→5001}, a
        // record with taxfileboid 101 goes to updateTaxDataBasicMap, and 101→5001 goes to
        // updatedTaxFileIdMap. A record with 102 goes to abandonedTaxDataBasicDys.
        taxDataBasicDysMap.values().forEach(dy -> {
            Long taxFileBoid = dy.getLong("taxfileboid");
            Long taxFileFid = allTaxFileIdMap.get(taxFileBoid);
            if (null != taxFileFid) {
                updateTaxDataBasicMap.put(taxFileBoid, dy);
                updatedTaxFileIdMap.put(taxFileBoid, taxFileFid);
            } else {
                abandonedTaxDataBasicDys.add(dy);
            }
        });

        LOGGER.info("task number is {}, invoke handleData and after second filter the updatedTaxFileIdMap keyset is {}",
                taxTaskEntity.getNumber(), updatedTaxFileIdMap.keySet().toString());

        LOGGER.info("task number is {}, invoke handleData and after second filter the abandonedTaxDataBasicDys idList is {}",
                taxTaskEntity.getNumber(),
                abandonedTaxDataBasicDys.stream().map(dy -> dy.getLong("taxfile.boid"))
                        .collect(Collectors.toList()).toString());

        // The helper receives all three groups before anything is saved, so any changes it makes
        // to these records are included in the single save below.
        InitTaxDataBasicHelper.doUpdateTaxDataBasic(taxTaskEntity, updateTaxDataBasicMap, updatedTaxFileIdMap,
                abandonedTaxDataBasicDys, unUpdatedTaxDataBasic);

        // Abandoned, updated and not-updated records are gathered into one array so they are
        // persisted by a single save call.
        List<DynamicObject> allTaxDataBasicDys = Lists.newArrayListWithExpectedSize(updateTaxDataBasicMap.size()
                + abandonedTaxDataBasicDys.size() + unUpdatedTaxDataBasic.size());

        for (DynamicObject abandonedTaxDataBasicDy : abandonedTaxDataBasicDys) {
            // Abandoned records are marked E here, after the helper call, so the status applies
            // whatever the helper did with them.
            abandonedTaxDataBasicDy.set("status", "E");
            allTaxDataBasicDys.add(abandonedTaxDataBasicDy);
        }

        for (Map.Entry<Long, DynamicObject> entry : updateTaxDataBasicMap.entrySet()) {
            allTaxDataBasicDys.add(entry.getValue());
        }

        for (Map.Entry<Long, DynamicObject> entry : unUpdatedTaxDataBasic.entrySet()) {
            allTaxDataBasicDys.add(entry.getValue());
        }

        // requiresNew isolates this batch's save from any outer transaction. A failure rolls back
        // only this batch.
        TXHandle txHandle = TX.requiresNew();
        try {
            HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
            taxDataBasicHelper.save(allTaxDataBasicDys.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            // On any save exception the transaction is marked for rollback and the whole batch is
            // reported as failed. The finally block still closes the handle on both paths.
            txHandle.markRollback();
            LOGGER.info("UpdateAssignTaxDataBasicTask handleData save occur exception {}", e);
            return new BatchResult<>(false, preTaxDataBasicUnitList);
        } finally {
            txHandle.close();
        }
        LOGGER.info("UpdateAssignTaxDataBasicTask handleData successful");
        return new BatchResult<>(true, preTaxDataBasicUnitList);
    }


    @Override
    protected ProcessHandler openProcessHandler() {
        // Without a view there is no page to show progress on, so the default handler is returned
        // and no progress bar is opened.
        if (Objects.isNull(view)) {
            return ProcessHandler.DEFAULT;
        }
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);

        labelVal.put("title", ResManager.loadKDString("正在更新个税人员",
                "UpdateTaxDataBasicTask_0", "sit-itc-business", new Object[0]));
        IPageCache pageCache = view.getPageCache();
        String exportPersonReport = pageCache.get("exportPersonReport");
        // When the page cache holds the exportPersonReport flag, the default title is replaced
        // with one that also announces the coming export of the person report.
        if ("exportPersonReport".equals(exportPersonReport)) {
            labelVal.put("title", ResManager.loadKDString("正在更新个税人员，稍后将导出人员报送表",
                    "UpdateTaxDataBasicTask_2", "sit-itc-business", new Object[0]));
        }
        processHandler.open(view, ResManager.loadKDString("更新个税人员进度条",
                "UpdateTaxDataBasicTask_1", "sit-itc-business", new Object[0]), cond);
        return processHandler;
    }

    /**
     * Runs queryData and handleData directly as one batch under key defaultData. This path does
     * not call openProcessHandler.
     */
    public BatchResult<PreTaxDataBasicUnit> syncExecute(List<?> data) {
        List<PreTaxDataBasicUnit> queryData = this.queryData("defaultData", data);
        AssignDataBatch<PreTaxDataBasicUnit> batch = new AssignDataBatch<>("defaultData", 0, 0);
        batch.setDataList(queryData);
        return this.handleData(batch);
    }
}
