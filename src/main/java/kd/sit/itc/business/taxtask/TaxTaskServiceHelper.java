/*
 * Service helpers of the tax task: the periods a task period overlaps, the currencies without an
 * exchange rate, loading a task into a TaxTaskEntity, recounting the task's tax files after source
 * data is referred or rolled back, and loading the tax items of the task's tax categories.
 */
package kd.sit.itc.business.taxtask;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 个税任务服务
 */
public class TaxTaskServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskServiceHelper.class);

    /**
     * Only static helpers are offered, so the constructor is private and no instance is ever made.
     */
    private TaxTaskServiceHelper() {
    }

    /**
     * 获取相同或时间重叠的纳税期间
     *
     * @param periodId 纳税期间id
     * @param startDate 期间开始日期
     * @param endDate 期间结束日期
     * @return the period itself and every period whose dates overlap [startDate, endDate]
     */
    public static Set<Long> getSameOrTimeOverlapTaxPeriodIds(long periodId, Date startDate, Date endDate) {
        Set<Long> periodIds = new HashSet<>(16);
        // The given period is added first, so the result always holds it, even when the dates are
        // missing or no other period matches.
        periodIds.add(periodId);
        // Without both bounds the overlap filter cannot be built, so only the period itself is
        // returned and no query runs.
        if (startDate == null || endDate == null) {
            return periodIds;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxperiod");
        // Two ranges overlap when each starts no later than the other ends, and both comparisons
        // are inclusive. A period from day 1 to day 10 overlaps a range from day 10 to day 31,
        // because 1 <= 31 and 10 >= 10.
        QFilter startFilter = new QFilter("startdate", QCP.less_equals, endDate);
        QFilter endFilter = new QFilter("enddate", QCP.large_equals, startDate);
        DynamicObject[] periods = helper.query("id", new QFilter[]{startFilter, endFilter});
        for (DynamicObject period : periods) {
            // The given period normally matches its own dates and comes back from the query too;
            // the set keeps its id once.
            periodIds.add(period.getLong("id"));
        }
        return periodIds;
    }

    /**
     * 校验币别汇率：移除在该汇率表中于该日期有汇率的币别，集合中剩下的即为校验失败的币别
     *
     * @param exRateTable 汇率表id
     * @param date 汇率日期
     * @param curIds 待校验币别，原地修改
     */
    public static void validateCurrency(long exRateTable, Date date, Set<Long> curIds) {
        // A null or empty set has nothing to check, so no rate query runs.
        if (CollectionUtils.isEmpty(curIds)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bd_exrate");
        QFilter tableFilter = new QFilter("exratetable.id", QCP.equals, exRateTable);
        // Only rates that are already effective on the date are read.
        QFilter effectFilter = new QFilter("effectdate", QCP.less_equals, date);
        DynamicObject[] exRates = helper.query("id,orgcur,cur,expirydate", new QFilter[]{tableFilter, effectFilter});
        Set<Long> ratedCurIds = new HashSet<>(16);
        for (DynamicObject exRate : exRates) {
            Date expiryDate = exRate.getDate("expirydate");
            // 已失效的汇率不算
            if (expiryDate != null && date != null && expiryDate.before(date)) {
                continue;
            }
            // Both currencies of a rate count as rated, so a currency passes whether it is the
            // source or the target of a rate.
            ratedCurIds.add(exRate.getLong("orgcur"));
            ratedCurIds.add(exRate.getLong("cur"));
        }
        // The caller's set is changed in place. For curIds {A, B, C} and one effective rate from A
        // to B, only C remains, and C is the currency that failed.
        curIds.removeAll(ratedCurIds);
    }

    /**
     * 加载个税任务实体
     */
    public static BaseResult<TaxTaskEntity> loadTaxTaskEntity(Long taxTaskId) {
        DynamicObject taxTaskDy = null;
        // A null or zero id is treated as a missing task, without a query.
        if (taxTaskId != null && taxTaskId != 0L) {
            taxTaskDy = new HRBaseServiceHelper("itc_taxtask").loadOne(taxTaskId);
        }
        if (taxTaskDy == null) {
            LOGGER.info("loadTaxTaskEntity: no tax task {}", taxTaskId);
            return BaseResult.fail(ResManager.loadKDString("个税任务不存在或已被删除。", "TaxTaskServiceHelper_0", "sit-itc-business"));
        }
        TaxTaskEntity taxTaskEntity = new TaxTaskEntity();
        taxTaskEntity.initBy(taxTaskDy);
        return BaseResult.success(taxTaskEntity);
    }

    /**
     * 重新统计任务中引用了原始数据的档案数量并保存到任务
     */
    public static BaseResult<?> countFileForTask(TaxTaskEntity taxTaskEntity) {
        Long taskId = taxTaskEntity.getId();
        QFilter taskFilter = new QFilter("taxtask.id", QCP.equals, taskId);
        // Rows with status E are left out of the count.
        QFilter statusFilter = new QFilter("status", QCP.not_equals, "E");
        // Rows whose source data is not referenced are left out as well.
        QFilter refFilter = new QFilter("srcrefnum", QCP.not_equals, SrcRefNumEnums.NO_REF.getCode());
        DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").query("id,taxfileboid,taxfile.boid",
                new QFilter[]{taskFilter, statusFilter, refFilter});
        Set<Long> fileBoIds = new HashSet<>(basics.length);
        for (DynamicObject basic : basics) {
            long boid = basic.getLong("taxfileboid");
            // The stored taxfileboid is used, and the boid of the linked tax file only when the
            // stored one is 0. The set counts a file once: two rows with boid 7 and one row with 0
            // whose taxfile.boid is 7 give a count of 1.
            fileBoIds.add(boid == 0L ? basic.getLong("taxfile.boid") : boid);
        }
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
        // The task is read after the count, so a deleted task fails without anything being
        // written.
        DynamicObject taskDy = taskHelper.queryOne("id,filecount", taskId);
        if (taskDy == null) {
            return BaseResult.fail(ResManager.loadKDString("个税任务不存在或已被删除。", "TaxTaskServiceHelper_0", "sit-itc-business"));
        }
        // The number of distinct tax files is written to filecount and is also returned as the
        // success value.
        taskDy.set("filecount", fileBoIds.size());
        taskHelper.updateOne(taskDy);
        LOGGER.info("countFileForTask: task {} has {} files", taxTaskEntity.getNumber(), fileBoIds.size());
        return BaseResult.success(fileBoIds.size());
    }

    /**
     * 加载任务税目：任务各所得项目下的税目，税目id -> 税目
     */
    public static void loadTaxItemMap(TaxTaskEntity taxTaskEntity) {
        // The whole task is loaded for its taxtaskcategory entries.
        DynamicObject taskDy = new HRBaseServiceHelper("itc_taxtask").loadOne(taxTaskEntity.getId());
        Map<Long, DynamicObject> taxItemMap = new HashMap<>(64);
        // When the task is missing or has no categories, the entity still gets an empty map, never
        // null.
        if (taskDy != null) {
            Set<Long> categoryIds = new HashSet<>(8);
            for (DynamicObject categoryEntry : taskDy.getDynamicObjectCollection("taxtaskcategory")) {
                categoryIds.add(categoryEntry.getLong("taxcategory.id"));
            }
            if (!categoryIds.isEmpty()) {
                DynamicObject[] categories = new HRBaseServiceHelper("sitbs_taxcategory")
                        .loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.in, categoryIds)});
                for (DynamicObject category : categories) {
                    DynamicObjectCollection itemEntries = category.getDynamicObjectCollection("entryentity");
                    for (DynamicObject itemEntry : itemEntries) {
                        DynamicObject taxItem = itemEntry.getDynamicObject("taxitem");
                        if (taxItem != null) {
                            // The map is keyed by tax item id, so an item found under several
                            // categories is kept once, and the last one read wins.
                            taxItemMap.put(taxItem.getLong("id"), taxItem);
                        }
                    }
                }
            }
        }
        taxTaskEntity.setTaxItemMap(taxItemMap);
    }
}
