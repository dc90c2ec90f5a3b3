/*
 * Helpers for tax task templates and tax tasks. They build a localized task name from template
 * settings and a tax period, and set up a filtered single-select list for choosing a calculation
 * rule. They also find the template's tax units already used by tasks in the same or overlapping
 * periods, and keep only enabled tax units. For foreign currencies, they pick currencies from
 * exchange-rate rows and turn currency ids into a name list that appears in a validation message.
 */
package kd.sit.itc.business.taxtask;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.lang.STConverter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

public class TaxTaskAndTaxTaskTplHelper {
    /**
     * 名称示例
     *
     * @param tplDy 模板
     * @param taxPeriod 纳税期
     * @param number  分表
     */
    public static LocaleString setNameSample(DynamicObject tplDy, DynamicObject taxPeriod,String number) {
        // The prefix, body mode and suffix are all required; if any is empty, the result is null.
        String namePrefix = tplDy.getString("nameprefix");
        String nameBody= tplDy.getString("namebody");
        String nameSuffix = tplDy.getString("namesuffix");
        String nameCustom = tplDy.getString("namecustom");
        if(StringUtils.isEmpty(namePrefix) || StringUtils.isEmpty(nameBody) || StringUtils.isEmpty(nameSuffix)) {
            return null;
        }
        // When there is no tax period, a localized placeholder is used instead of the period name.
        String periodName = null;
        if(null == taxPeriod) {
            periodName = ResManager.loadKDString("（期间名称）", "TaxTaskAndTaxTaskTplHelper_0", "sit-itc-business");
        }else {
            periodName =  taxPeriod.getString("name");
        }
        String name=null;
        // Body "A" gives prefix + period + suffix. Body "B" inserts the custom text before the
        // period and yields null if that text is empty. Any other body value also yields null. For
        // example, prefix "P", period "Jan", suffix "S" with body A and number "2" gives
        // "PJanS_2".
        switch (nameBody){
            case "A":
                name = namePrefix + periodName + nameSuffix;
                break;
            case "B":
                if(StringUtils.isEmpty(nameCustom)) {
                    break;
                }
                name = namePrefix + nameCustom + periodName + nameSuffix;
                break;
        }
        if(null == name){
            return null;
        }
        //把分表也加进去
        if(null != number){
            // The number is appended after an underscore when given.
            name = name + "_" + number;
        }
        LocaleString localeString = new LocaleString();
        // The zh_CN value is the built name, and zh_TW is its STConverter.sc2tc conversion.
        localeString.setLocaleValue_zh_CN(name);
        localeString.setLocaleValue_zh_TW(STConverter.sc2tc(name));
        return localeString;
    }

    /**
     * Sets up the list for choosing a calculation rule. It cancels with a tip when no org is set,
     * and otherwise filters by the org's base-data scope, the tax category of the current
     * taxtasktplcategory row, and iscurrentversion = YES.
     */
    private void calRuleF7Select(BeforeF7SelectEvent evt, IFormView view, IDataModel model) {
        DynamicObject createOrgDy = model.getDataEntity().getDynamicObject("org");
        model.getDataEntity().getString("taxtasktype");
        if (null == createOrgDy) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择个税管理组织。", "TaxTaskEdit_29", "sit-itc-formplugin", new Object[0]));
            return;
        }
        // The event's show parameter is assumed to be a ListShowParameter.
        ListShowParameter calRuleListShowParameter = (ListShowParameter)evt.getFormShowParameter();
        long createOrgId = model.getDataEntity().getLong("org.id");
        
        DynamicObject entryRowEntity = model.getEntryRowEntity("taxtasktplcategory",evt.getRow());
        long taxCategoryId = entryRowEntity.getLong("taxcategory.id");

        //加上基础资料过滤
        QFilter useOrgFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_calrule", createOrgId);
        calRuleListShowParameter.getListFilterParameter().setFilter(useOrgFilter);

        // The row's tax category ties the rule list to the category chosen on that row; each
        // condition is joined with and to the filter already set.
        calRuleListShowParameter.getListFilterParameter().setFilter(new QFilter("taxcategory.id", "=", taxCategoryId).and(useOrgFilter));
        calRuleListShowParameter.getListFilterParameter().setFilter(new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode())
                .and(calRuleListShowParameter.getListFilterParameter().getFilter()));
        calRuleListShowParameter.setMultiSelect(false);
        calRuleListShowParameter.setCustomParam("isShowUsed", Boolean.TRUE);
    }
    /**
     * For each rate row, when cur's id is 1 the orgcur id is collected, and otherwise when
     * orgcur's id is 1 the cur id is collected. Rows where neither id is 1 add nothing, and a row
     * with both ids at 1 adds 1.
     */
    public static Set<Long> getSelectedCur(DynamicObject[] exRates) {
        Set<Long> currencySet = new HashSet<>(16);
        for (DynamicObject exRate : exRates) {
            Long orgCur = exRate.getDynamicObject("orgcur").getLong("id");
            Long cur = exRate.getDynamicObject("cur").getLong("id");
            // 固定为1
            if (cur.equals(1L)) {
                currencySet.add(orgCur);
            } else if (orgCur.equals(1L)) {
                currencySet.add(cur);
            }
        }
        return currencySet;
    }

    /**
     * Returns the taxunit objects of template entries whose tax unit already appears on any
     * itc_taxtask in the periods that getSameOrTimeOverlapTaxPeriodIds returns. A null argument or
     * no such task gives an empty list.
     */
    public static List<DynamicObject> checkSameTaxPeriodTaxUnit(DynamicObject taxperiodDy, DynamicObject tplDy) {
        if (null == tplDy || null == taxperiodDy) {
            return Lists.newArrayList();
        }
        long taxPeriodId = taxperiodDy.getLong("id");
        Date startDate = taxperiodDy.getDate("startdate");
        Date endDate = taxperiodDy.getDate("enddate");
        // Besides the given period, periods whose dates overlap its start and end dates are
        // included.
        Set<Long> taxPeriodIds = TaxTaskServiceHelper.getSameOrTimeOverlapTaxPeriodIds(taxPeriodId, startDate, endDate);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
		QFilter qFilter = new QFilter("taxperiod.id", "in", taxPeriodIds);
        // 查询相同或时间重叠期间的个税任务
		DynamicObject[] taxTaskDys = helper.query("id,taxtaskunitentry.taxunit", new QFilter[] {qFilter});
		if (taxTaskDys.length == 0) {
		    return Lists.newArrayList();
        }
		// 存在的已有任务的纳税实体
		Set<Long> existTaxUnitIds = new HashSet<>(16);
		// Gathers every tax unit id from all matching tasks' taxtaskunitentry rows.
		for (DynamicObject taxTaskDy : taxTaskDys) {
		    DynamicObjectCollection taxUnitDys = taxTaskDy.getDynamicObjectCollection("taxtaskunitentry");
		    for (DynamicObject taxUnitDy : taxUnitDys) {
		        Long taxUnitId = taxUnitDy.getLong("taxunit.id");
                existTaxUnitIds.add(taxUnitId);
            }
        }
		// 模板中已被其他任务使用的纳税单位
		DynamicObjectCollection localTaxUnitEntries = tplDy.getDynamicObjectCollection("taxtasktplunitent");
		List<DynamicObject> unpassTaxUnitDys = new ArrayList<>(localTaxUnitEntries.size());
		for (DynamicObject localTaxUnitEntry : localTaxUnitEntries) {
		    Long localTaxUnitId = localTaxUnitEntry.getLong("taxunit.id");
		    // A unit that occurs on several template rows is added once per row.
		    if (existTaxUnitIds.contains(localTaxUnitId)) {
                unpassTaxUnitDys.add(localTaxUnitEntry.getDynamicObject("taxunit"));
            }
        }
        return unpassTaxUnitDys;
    }

    /**
     * Returns the template's taxtasktplunitent rows, not the taxunit objects, whose taxunit.enable
     * is true, keeping their order.
     */
    public static List<DynamicObject> checkTaxUnitEnableState(DynamicObject tplDy) {
        DynamicObjectCollection localTaxUnitEntries = tplDy.getDynamicObjectCollection("taxtasktplunitent");
        List<DynamicObject> enableTaxUnitDys = new ArrayList<>(localTaxUnitEntries.size());
        for (DynamicObject localTaxUnitEntry : localTaxUnitEntries) {
            boolean enable = localTaxUnitEntry.getBoolean("taxunit.enable");
            if (!enable) {
                continue;
            }
            enableTaxUnitDys.add(localTaxUnitEntry);
        }
        return enableTaxUnitDys;
    }

    /**
     * Returns the names of the foreign currencies that remain in curMap after validateCurrency,
     * joined by a separator.
     */
    public static String  ValidateCurAndRateDate( DynamicObject dataEntity, long exRateTable, Date exRateDate){
        DynamicObjectCollection foreignCurCollection = dataEntity.getDynamicObjectCollection("foreigncurrency");
        //获取外币
        Map<Long, String> curMap = getForeignCurMap(foreignCurCollection);
        // keySet is a live view, so any id validateCurrency removes from curSet also leaves curMap
        // and drops out of the message.
        Set<Long> curSet = curMap.keySet();
        //校验币别汇率
        TaxTaskServiceHelper.validateCurrency(exRateTable, exRateDate, curSet);
        // With no foreign currencies, the message is an empty string.
        return getFailMsg(curMap);
    }

    /**
     * 得到 没有汇率 或者没有汇率维度的币别str
     */
    public static String getFailMsg(Map<Long, String> curMap) {
        StringBuilder failMsg = new StringBuilder();
        // With an empty or null map, the result is an empty string.
        if (CollectionUtils.isEmpty(curMap)) {
            return failMsg.toString();
        }
        String split = ResManager.loadKDString("、", "TaxTaskEdit_20", "sit-itc-formplugin");
        for (Map.Entry<Long, String> entry : curMap.entrySet()) {
            failMsg.append(entry.getValue()).append(split);
        }
        int length = failMsg.length();
        // Removes the separator after the last name. For example, {USD, EUR} gives "USD" + sep +
        // "EUR", in the map's iteration order.
        failMsg.delete(length - split.length(), length);
        return failMsg.toString();
    }


    /**
     * 得到外币的名称转换的Map
     */
    public static Map<Long, String> getForeignCurMap(DynamicObjectCollection foreignCurCollection) {
        // Maps currency id to name from each row's fbasedataid. If a currency appears twice, the
        // later row's name wins.
        Map<Long, String> curMap = new HashMap<>(16);
        for (DynamicObject dy : foreignCurCollection) {
            DynamicObject currency = dy.getDynamicObject("fbasedataid");
            Long curId = currency.getLong("id");
            String curName = currency.getString("name");
            curMap.put(curId, curName);
        }
        return curMap;
    }
}
