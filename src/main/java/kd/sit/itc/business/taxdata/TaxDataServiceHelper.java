/*
 * Builds tax data from the raw source data of a tax task. A new tax data basic row takes its tax
 * file, employee and task from the raw data basic row. The tax data of each tax category is created
 * when missing, its item values are merged by tax item from every effective raw row of that
 * category, and the raw rows are linked to it.
 */
package kd.sit.itc.business.taxdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxDataWrapper;

/**
 * 算薪数据服务
 */
public class TaxDataServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxDataServiceHelper.class);

    /**
     * Entry values merged by tax item.
     */
    private static final String[] ITEM_VALUE_FIELDS = {"itemvalue", "calvalue", "diffvalue", "originalValue"};

    /**
     * Holds static helpers only and is never instantiated.
     */
    private TaxDataServiceHelper() {
    }

    /**
     * 根据原始数据基础信息填充新的个税人员数据
     *
     * @param taxDataBasic  新的个税人员数据（未保存）
     * @param rawDataGroup  原始数据组
     * @param taxTaskEntity 个税任务
     */
    public static void updateTaxDataBasicFromRawDataBasic(DynamicObject taxDataBasic, TaxDataWrapper rawDataGroup, TaxTaskEntity taxTaskEntity) {
        // The raw group must carry a basic row. Its tax file may be absent, in which case the
        // unit, org, percre, position relation and person status of the new row stay unset.
        DynamicObject rawBasic = rawDataGroup.getBasicData();
        DynamicObject taxFile = rawBasic.getDynamicObject("taxfile");
        taxDataBasic.set("taxtask", taxTaskEntity.getId());
        taxDataBasic.set("yearmonth", taxTaskEntity.yearMonth());
        taxDataBasic.set("taxfile", taxFile);
        taxDataBasic.set("taxfileboid", rawBasic.getLong("taxfile.boid"));
        // An employee version given on the raw row takes precedence. The tax file's employee is
        // used only when the raw row has none.
        taxDataBasic.set("employeevid", rawBasic.get("employeevid"));
        if (taxFile != null) {
            taxDataBasic.set("taxunit", taxFile.get("taxunit"));
            taxDataBasic.set("org", taxFile.get("org"));
            taxDataBasic.set("percre", taxFile.get("percre"));
            taxDataBasic.set("empposorgrel", taxFile.get("empposorgrel"));
            taxDataBasic.set("personstatus", taxFile.get("taxstatus"));
            if (taxDataBasic.get("employeevid") == null) {
                taxDataBasic.set("employeevid", taxFile.get("employee"));
            }
        }
        // A new row starts unreferenced, undeclared, uncalculated and unprepared, with status "C".
        taxDataBasic.set("srcrefnum", SrcRefNumEnums.NO_REF.getCode());
        taxDataBasic.set("declarestatus", YesOrNoEnum.NO.getCode());
        taxDataBasic.set("calstatus", YesOrNoEnum.NO.getCode());
        taxDataBasic.set("preparestatus", YesOrNoEnum.NO.getCode());
        taxDataBasic.set("status", "C");
    }

    /**
     * 根据原始数据更新算薪数据
     *
     * @param taxTaskEntity 个税任务
     * @param taxData       算薪数据（个税人员 + 各所得项目数据）
     * @param rawDataGroups 原始数据组
     * @param oldList       收集已存在的所得项目数据
     * @param newList       收集新建的所得项目数据
     * @param srcAll        收集原始数据
     * @param dataHelper    算薪数据 helper
     */
    public static void updateTaxDataFromRawData(TaxTaskEntity taxTaskEntity, TaxDataWrapper taxData, Collection<TaxDataWrapper> rawDataGroups,
                                                List<DynamicObject> oldList, List<DynamicObject> newList, List<DynamicObject> srcAll,
                                                HRBaseServiceHelper dataHelper) {
        // categoryData is the wrapper's own map. New rows put into it below are visible to the
        // caller and are used when merging.
        Map<Long, DynamicObject> categoryData = taxData.getCategoryData();
        DynamicObject basic = taxData.getBasicData();
        // 按所得项目收集有效的原始数据
        Map<Long, List<DynamicObject>> srcOfCategory = new LinkedHashMap<>(8);
        for (TaxDataWrapper rawDataGroup : rawDataGroups) {
            Map<Long, DynamicObject> rawCategoryData = rawDataGroup.getCategoryData();
            if (CollectionUtils.isEmpty(rawCategoryData)) {
                continue;
            }
            for (Map.Entry<Long, DynamicObject> entry : rawCategoryData.entrySet()) {
                DynamicObject rawData = entry.getValue();
                // Every raw row goes into srcAll, abandoned ones included. Rows with status "E"
                // are then skipped, so they neither feed nor create tax data.
                srcAll.add(rawData);
                if ("E".equals(rawData.getString("status"))) {
                    continue;
                }
                // The LinkedHashMap keeps categories in first-seen order. That order decides which
                // generated id each new row gets and the order in which categories are processed.
                srcOfCategory.computeIfAbsent(entry.getKey(), key -> new ArrayList<>(2)).add(rawData);
            }
        }
        // 已存在的所得项目数据都要保存（无来源的会被调用方标记为废弃）
        oldList.addAll(categoryData.values());

        // 缺失的所得项目数据一次性生成id
        List<Long> missingCategoryIds = new ArrayList<>(srcOfCategory.size());
        for (Long categoryId : srcOfCategory.keySet()) {
            if (!categoryData.containsKey(categoryId)) {
                missingCategoryIds.add(categoryId);
            }
        }
        if (!missingCategoryIds.isEmpty()) {
            // Ids for all missing categories come from one genLongIds call and are used in order:
            // three missing categories take ids[0], ids[1] and ids[2].
            long[] ids = ORM.create().genLongIds("itc_taxdata", missingCategoryIds.size());
            int index = 0;
            for (Long categoryId : missingCategoryIds) {
                // get(0) cannot fail, because a category list exists only once a row was added to
                // it. Employment and bizstatus of a new row come from the first effective raw row
                // of that category.
                DynamicObject firstRaw = srcOfCategory.get(categoryId).get(0);
                DynamicObject newData = dataHelper.generateEmptyDynamicObject();
                newData.set("id", ids[index++]);
                newData.set("taxtask", taxTaskEntity.getId());
                newData.set("yearmonth", taxTaskEntity.yearMonth());
                newData.set("taxdatabasic", basic);
                newData.set("taxfile", basic.get("taxfile"));
                newData.set("employeevid", basic.get("employeevid"));
                newData.set("employment", firstRaw.get("employment"));
                newData.set("taxcategory", categoryId);
                newData.set("bizstatus", firstRaw.get("bizstatus"));
                newData.set("status", "C");
                categoryData.put(categoryId, newData);
                newList.add(newData);
            }
        }

        Map<Long, DynamicObject> taxItemMap = taxTaskEntity.getTaxItemMap();
        for (Map.Entry<Long, List<DynamicObject>> entry : srcOfCategory.entrySet()) {
            DynamicObject data = categoryData.get(entry.getKey());
            // An abandoned existing row that has effective sources again is brought back to status
            // "C".
            if ("E".equals(data.getString("status"))) {
                data.set("status", "C");
            }
            // Entries are rebuilt from the sources first, then every source row is linked back to
            // this tax data through "taxdata".
            mergeItemValues(data, entry.getValue(), taxItemMap);
            for (DynamicObject rawData : entry.getValue()) {
                rawData.set("taxdata", data);
            }
        }
        LOGGER.info("updateTaxDataFromRawData: file {}, categories {}, new {}", basic.getLong("taxfile.boid"),
                srcOfCategory.keySet(), missingCategoryIds.size());
    }

    /**
     * Rebuilds the entries of one tax data row from its source rows: one entry per tax item (and
     * entry year-month); numeric values of several sources are added up, other values take the
     * last non-empty one.
     */
    private static void mergeItemValues(DynamicObject data, List<DynamicObject> srcList, Map<Long, DynamicObject> taxItemMap) {
        Map<String, Map<String, Object>> merged = new LinkedHashMap<>(32);
        for (DynamicObject src : srcList) {
            DynamicObjectCollection srcEntries = src.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(srcEntries)) {
                continue;
            }
            for (DynamicObject srcEntry : srcEntries) {
                long taxItemId = srcEntry.getLong("taxitem");
                // Entries without a tax item are skipped. When the task has a tax item map, items
                // missing from it are dropped too; a null or empty map lets every item through.
                if (taxItemId == 0L || (!CollectionUtils.isEmpty(taxItemMap) && !taxItemMap.containsKey(taxItemId))) {
                    continue;
                }
                // Sources are merged per tax item and entry year-month, so the same item in two
                // months stays two entries. Example: item 7 with year-month 0 gives the key "7_0".
                String key = taxItemId + "_" + srcEntry.getInt("entryyearmonth");
                Map<String, Object> values = merged.computeIfAbsent(key, k -> new LinkedHashMap<>(8));
                values.put("taxitem", taxItemId);
                values.put("entryyearmonth", srcEntry.get("entryyearmonth"));
                // These three values are overwritten by each later source, so the last source's
                // datadirect wins.
                values.put("datadirect", srcEntry.get("datadirect"));
                for (String field : ITEM_VALUE_FIELDS) {
                    // The cast holds because these fields only ever contain null or a String
                    // returned by mergeValue.
                    values.put(field, mergeValue((String) values.get(field), srcEntry.getString(field)));
                }
            }
        }
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        // Old entries are cleared first, so items no source carries any more disappear from the
        // row.
        entries.clear();
        for (Map<String, Object> values : merged.values()) {
            DynamicObject entry = entries.addNew();
            for (Map.Entry<String, Object> value : values.entrySet()) {
                entry.set(value.getKey(), value.getValue());
            }
        }
    }

    private static String mergeValue(String current, String added) {
        // A blank added value keeps the current one, and a blank current value takes the added one
        // unchanged.
        if (added == null || added.trim().isEmpty()) {
            return current;
        }
        if (current == null || current.trim().isEmpty()) {
            return added;
        }
        try {
            // Two numbers are summed exactly: "100.50" and "20" give "120.50". toPlainString keeps
            // the result free of exponent notation.
            return new BigDecimal(current.trim()).add(new BigDecimal(added.trim())).toPlainString();
        } catch (NumberFormatException e) {
            // If either side is not a number, the added value replaces the current one: "abc" then
            // "def" gives "def".
            return added;
        }
    }
}
