/*
 * Creates the tax task of one tax task template for a tax period. The task takes the template's
 * settings, tax categories and foreign currencies, and those of its enabled tax units that no task
 * of the same or an overlapping period uses yet; with no such unit nothing is created. The new
 * task id is appended to params "taxTaskIds", which the caller shares between all templates.
 */
package kd.sit.itc.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskAndTaxTaskTplHelper;

/**
 * 根据个税任务模板新建个税任务
 */
public class TaxTaskNewSheduleTask {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskNewSheduleTask.class);

    /**
     * @param requestContext 当前请求上下文
     * @param params         taxPeriodId 纳税期间；taxTaskIds 累积新建的任务id
     * @param tplId          个税任务模板id
     */
    @SuppressWarnings("unchecked")
    public void executeBiz(RequestContext requestContext, Map<String, Object> params, Long tplId) {
        // The cast requires params to hold a Long under "taxPeriodId"; an Integer or a String
        // there fails with ClassCastException before anything is loaded.
        Long taxPeriodId = (Long) params.get("taxPeriodId");
        DynamicObject taxPeriod = new HRBaseServiceHelper("sitbs_taxperiod").loadOne(taxPeriodId);
        DynamicObject tplDy = new HRBaseServiceHelper("itc_taxtasktpl").loadOne(tplId);
        // If the period or the template is missing, the run ends here. No task is built, and
        // taxTaskIds is neither created nor extended.
        if (taxPeriod == null || tplDy == null) {
            LOGGER.info("TaxTaskNewSheduleTask: period {} or template {} not found", taxPeriodId, tplId);
            return;
        }
        // 已被同期或重叠期间任务使用的纳税单位
        Set<Long> usedTaxUnitIds = new HashSet<>(8);
        // These are the tax units that another task of the same or an overlapping period already
        // holds. Only their ids are kept, to test against the template's unit entries below.
        for (DynamicObject usedTaxUnit : TaxTaskAndTaxTaskTplHelper.checkSameTaxPeriodTaxUnit(taxPeriod, tplDy)) {
            usedTaxUnitIds.add(usedTaxUnit.getLong("id"));
        }
        List<DynamicObject> unitEntries = new ArrayList<>(8);
        // Template unit entries are matched by "taxunit.id", not by entry id. Example: the
        // template has enabled units A, B and C, and A is already used, so the task gets B and C
        // only.
        for (DynamicObject unitEntry : TaxTaskAndTaxTaskTplHelper.checkTaxUnitEnableState(tplDy)) {
            if (!usedTaxUnitIds.contains(unitEntry.getLong("taxunit.id"))) {
                unitEntries.add(unitEntry);
            }
        }
        // When every enabled unit is taken, no task is created for this template. The shared
        // taxTaskIds list is left as it is.
        if (unitEntries.isEmpty()) {
            LOGGER.info("TaxTaskNewSheduleTask: template {} has no free enabled tax unit in period {}", tplId, taxPeriodId);
            return;
        }

        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject taskDy = taskHelper.generateEmptyDynamicObject();
        LocaleString name = TaxTaskAndTaxTaskTplHelper.setNameSample(tplDy, taxPeriod, null);
        // setNameSample may give no name. The fallback joins the template name and the period name
        // with no separator, only in the zh_CN value: "TplA" and "P1" give "TplAP1".
        if (name == null) {
            name = new LocaleString();
            name.setLocaleValue_zh_CN(tplDy.getString("name") + taxPeriod.getString("name"));
        }
        taskDy.set("name", name);
        // The number joins the template number and the period number with an underscore, e.g.
        // "T01" and "P01" give "T01_P01".
        taskDy.set("number", tplDy.getString("number") + "_" + taxPeriod.getString("number"));
        taskDy.set("org", tplDy.get("org"));
        taskDy.set("taxtasktpl", tplDy.getLong("id"));
        taskDy.set("taxtasktype", tplDy.getString("taxtasktype"));
        taskDy.set("taxperiod", taxPeriod);
        taskDy.set("needdeclare", tplDy.getBoolean("needdeclare"));
        taskDy.set("exratetable", tplDy.get("exratetable"));
        // The exchange rate date is the period's end date, not the creation time.
        taskDy.set("exratedate", taxPeriod.getDate("enddate"));
        DynamicObjectCollection categoryEntries = taskDy.getDynamicObjectCollection("taxtaskcategory");
        // One category entry is added per template category, copying its tax category and
        // calculation rule. The foreign currency entries below are copied the same way.
        for (DynamicObject tplCategory : tplDy.getDynamicObjectCollection("taxtasktplcategory")) {
            DynamicObject categoryEntry = categoryEntries.addNew();
            categoryEntry.set("taxcategory", tplCategory.get("taxcategory"));
            categoryEntry.set("calrule", tplCategory.get("calrule"));
        }
        DynamicObjectCollection taskUnitEntries = taskDy.getDynamicObjectCollection("taxtaskunitentry");
        for (DynamicObject unitEntry : unitEntries) {
            taskUnitEntries.addNew().set("taxunit", unitEntry.get("taxunit"));
        }
        DynamicObjectCollection currencyEntries = taskDy.getDynamicObjectCollection("foreigncurrency");
        for (DynamicObject tplCurrency : tplDy.getDynamicObjectCollection("foreigncurrency")) {
            currencyEntries.addNew().set("fbasedataid", tplCurrency.get("fbasedataid"));
        }
        taskDy.set("enable", Boolean.TRUE);
        taskDy.set("status", "C");
        // Without a request context the creator is left null instead of failing.
        taskDy.set("creator", requestContext == null ? null : requestContext.getCurrUserId());
        taskDy.set("createtime", new Date());
        taskHelper.saveOne(taskDy);

        // The list is created on the first task any template creates and then reused, so ids pile
        // up in the order templates run. The unchecked cast assumes any list already under
        // "taxTaskIds" holds Longs.
        List<Long> taxTaskIds = (List<Long>) params.computeIfAbsent("taxTaskIds", key -> new ArrayList<Long>(8));
        // The id is read from taskDy after saveOne, so this line has to follow the save.
        taxTaskIds.add(taskDy.getLong("id"));
        // taxTaskCreateType is read from params only to be logged here.
        LOGGER.info("TaxTaskNewSheduleTask: created task {} from template {} ({}) for period {}", taskDy.getLong("id"), tplId,
                params.get("taxTaskCreateType"), taxPeriodId);
    }
}
