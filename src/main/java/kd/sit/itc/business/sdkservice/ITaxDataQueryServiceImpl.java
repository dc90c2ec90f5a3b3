/*
 * Answers read-only queries over tax data (itc_taxdata) and the employee and tax file details
 * linked to it. The list queries set default properties and ordering, then delegate to
 * HRBaseServiceHelper. queryTaxDataItems reads item values from the entry rows, and
 * queryHisEmployeeInfos follows each tax data to its taxdatabasic record.
 * queryCurrentEmployeeInfos uses getSelectProperties to split the requested names by source table,
 * queries the current tax file and its related tables, and uses setResult to merge the rows into
 * one map per ID under the names the caller asked for.
 */
package kd.sit.itc.business.sdkservice;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.sit.itc.business.internal.spi.ITaxDataQueryService;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.SITStringUtils;

public class ITaxDataQueryServiceImpl implements ITaxDataQueryService {
    /**
     * key为个税档案信息字段，value为表名
     */
    public static final Map<String, String> FIELDNAME_MAP = ImmutableMap.<String, String>builder()
            .put("taxfile", "itc_taxfile").put("employment", "itc_employment").put("investor", "itc_investor")
            .put("overseasperson", "itc_overseasperson").put("specialinfo", "itc_specialinfo")
            .put("taxcontact", "itc_taxcontact").put("bankcard", "itc_bankcard")
            .put("employeevid", "itc_taxfile").put("empposorgrel", "itc_taxfile")
            .build();
    /**
     * 个税档案信息中的基础资料字段
     */
    public static final Set<String> BASE_DATASET = ImmutableSetUtil.of("taxfile", "employment","investor","overseasperson", "specialinfo",
            "taxcontact","bankcard");

    /**
     * Returns an empty collection when no filter is given, so an unfiltered query never runs. Both
     * collections passed in are changed in place: id may be added to selectProperties, and the
     * status filter is appended to the caller's filters.
     */
    @Override
    public DynamicObjectCollection queryTaxDataList(Collection<String> selectProperties, Collection<QFilter> filters, String orderBy, boolean originalQuery) {
        if (CollectionUtils.isEmpty(filters)) {
            return new DynamicObjectCollection();
        }
        // An empty property list is filled with id alone.
        if (CollectionUtils.isEmpty(selectProperties)) {
            selectProperties.add("id");
        }
        // With no ordering, or plain id, results are sorted by id descending, and id is added to
        // the selection if it is not already there.
        if (SITStringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
            if(!selectProperties.contains("id")){
                selectProperties.add("id");
            }
            orderBy = "id desc";
        }
        String selectPropertiesStr = String.join(",", selectProperties);

        //排除状态为E的数据
        filters.add(new QFilter("status","!=","E"));

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
        // With originalQuery the helper's collection is returned as is; otherwise the queried
        // array is copied into a new DynamicObjectCollection, so both branches return the same
        // type.
        if (originalQuery) {
            return helper.queryOriginalCollection(selectPropertiesStr, filters.toArray(new QFilter[]{}), orderBy);
        } else {
            DynamicObject[] dys = helper.query(selectPropertiesStr, filters.toArray(new QFilter[]{}), orderBy);
            DynamicObjectCollection result = new DynamicObjectCollection();
            result.addAll(Arrays.asList(dys));
            return result;
        }
    }

    /**
     * Uses the same property and ordering defaults as queryTaxDataList but selects by ID alone and
     * adds no status filter, so it can return records that queryTaxDataList leaves out. Empty IDs
     * give an empty collection.
     */
    @Override
    public DynamicObjectCollection queryTaxDataListById(Collection<String> selectProperties, Collection<Long> taxDataIds, String orderBy, boolean originalQuery) {

        if (CollectionUtils.isEmpty(taxDataIds)) {
            return new DynamicObjectCollection();
        }
        if (CollectionUtils.isEmpty(selectProperties)) {
            selectProperties.add("id");
        }
        if (SITStringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
            if(!selectProperties.contains("id")){
                selectProperties.add("id");
            }
            orderBy = "id desc";
        }
        String selectPropertiesStr = String.join(",", selectProperties);
        QFilter filter = new QFilter("id", "in", taxDataIds);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
        if (originalQuery) {
            return helper.queryOriginalCollection(selectPropertiesStr, new QFilter[]{filter}, orderBy);
        } else {
            DynamicObject[] dys = helper.query(selectPropertiesStr, new QFilter[]{filter}, orderBy);
            DynamicObjectCollection result = new DynamicObjectCollection();
            result.addAll(Arrays.asList(dys));
            return result;
        }
    }

    @Override
    public Map<Long, Map<Long, String>> queryTaxDataItems(Collection<Long> taxDataIds, Collection<Long> taxItems,
                                                          boolean queryItemValue) {
        // For each tax data found, the result holds a map from tax item ID to that item's value as
        // a string.
        Map<Long, Map<Long, String>> result = Maps.newHashMapWithExpectedSize(taxDataIds.size());
        if (CollectionUtils.isEmpty(taxDataIds)) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", taxDataIds);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");

        // Loads all entry rows of each tax data; the taxItems restriction is applied in memory
        // below, not in the query.
        DynamicObject[] dys = helper.query("id,entryentity.taxitem.id,entryentity.taxitem,entryentity.calvalue,entryentity.itemvalue", new QFilter[]{filter});
        Map<Long, String> map;
        for (DynamicObject dy : dys) {
            long id = dy.getLong("id");
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
            map = Maps.newHashMapWithExpectedSize(entry.size());
            // The inner map is stored before it is filled, so a tax data with no matching items
            // still appears, with an empty map.
            result.put(id, map);
            for (DynamicObject dynamicObject : entry) {
                long taxItemId = dynamicObject.getLong("taxitem.id");
                if (!taxItems.contains(taxItemId)) {
                    continue;
                }
                String itemValue;
                // True returns each kept item's itemvalue, false its calvalue.
                if (queryItemValue) {
                    itemValue = dynamicObject.getString("itemvalue");
                } else {
                    itemValue = dynamicObject.getString("calvalue");
                }
                map.put(taxItemId, itemValue);
            }
        }
        return result;
    }

    /**
     * Takes two queries: first tax data to taxdatabasic ID, then the basic rows with the requested
     * properties, keyed back to each tax data ID.
     */
    @Override
    public Map<Long, Map<String, Object>> queryHisEmployeeInfos(Collection<Long> taxDataIds, Collection<String> selectProperties) {
        Map<Long, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(taxDataIds.size());
        if (CollectionUtils.isEmpty(taxDataIds) || CollectionUtils.isEmpty(selectProperties)) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", taxDataIds);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");

        DynamicObject[] dys = helper.queryOriginalArray("id,taxdatabasic.id", new QFilter[]{filter});

        if (ArrayUtils.isEmpty(dys)) {
            return result;
        }
        // Groups tax data by basic ID, because several tax data can point to one basic record.
        Map<Long, List<DynamicObject>> map = Arrays.stream(dys).collect(Collectors.groupingBy(dy -> {
            return dy.getLong("taxdatabasic.id");
        }));
        helper = new HRBaseServiceHelper("itc_taxdatabasic");
        String selectPropertiesStr = String.join(",", selectProperties);
        QFilter idsQFilter = new QFilter("id", "in", map.keySet());
        DynamicObject[] basicDataDys = helper.query(selectPropertiesStr, new QFilter[]{idsQFilter});
        // Basic rows with no tax data in the group map are skipped.
        for (DynamicObject basicDataDy : basicDataDys) {
            long basicId = basicDataDy.getLong("id");
            List<DynamicObject> list = map.get(basicId);
            if (!CollectionUtils.isEmpty(list)) {
                // One map is built per basic record, and the same instance is stored for each tax
                // data in its group. For example, tax data 1 and 2 that both point to basic 10
                // share one map, so a change made through either key shows up under both.
                Map<String, Object> employeeInfoMap = Maps.newHashMapWithExpectedSize(selectProperties.size());
                selectProperties.forEach(pro -> {
                    employeeInfoMap.put(pro, basicDataDy.get(pro));
                });
                list.forEach(taxDataDy -> {
                    result.put(taxDataDy.getLong("id"), employeeInfoMap);
                });
            }
        }
        return result;
    }

    /**
     * Builds, per tax file ID, a map from each requested name to its current value, read from the
     * tax file and its related tables.
     */
    @Override
    public Map<Long, Map<String, Object>> queryCurrentEmployeeInfos(Collection<Long> taxFileIds, Collection<String> selectProperties) {
        HashMap<Long, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        if (CollectionUtils.isEmpty(taxFileIds) || CollectionUtils.isEmpty(selectProperties)) {
            return result;
        }

        Map<String, Map<String, String>> fieldMap = Maps.newHashMapWithExpectedSize(selectProperties.size());
        //mapProperties key为表名,value为该表需要查询的字段
        Map<String, Set<String>> mapProperties = getSelectProperties(selectProperties, fieldMap);

        QFilter filter = new QFilter("id", "in", taxFileIds);
        // Restricts the tax file rows to the current version through the history helper.
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");

        Set<String> taxFilePro = mapProperties.get("itc_taxfile");

        // 固定查询的字段，其中包含employeevid字段
        String proper = "taxstatus,taxregion,iscurrentversion,id,boid,number,employeevid,taxunit,enable,status,datastatus,bsed,taxcrdltype";
        // Tax file fields the caller asked for are appended after the fixed ones.
        if (!CollectionUtils.isEmpty(taxFilePro)) {
            proper = proper + "," + String.join(",", taxFilePro);
        }
        DynamicObject[] taxFileDys = helper.query(proper, new QFilter[]{filter});
        if (ArrayUtils.isEmpty(taxFileDys)) {
            return result;
        }
        // Each tax file's bsed value, keyed by ID, is handed to getRelatedInfo along with the IDs.
        Map<Long, Date> taxBsedFileMap = Maps.newHashMapWithExpectedSize(taxFileDys.length);
        Map<Long, DynamicObject> taxFileMap = Maps.newHashMapWithExpectedSize(taxFileDys.length);

        Arrays.stream(taxFileDys).forEach(obj -> {
            taxBsedFileMap.put(obj.getLong("id"), obj.getDate("bsed"));
        });
        Arrays.stream(taxFileDys).forEach(obj -> {
            taxFileMap.put(obj.getLong("id"), obj);
        });
        // Tax file values are copied first; related tables then add to the same per-ID maps.
        if (!CollectionUtils.isEmpty(fieldMap.get("itc_taxfile"))) {
            setResult(result, taxFileMap, fieldMap.get("itc_taxfile"));
        }
        Set<Long> taxFileBoIds = taxBsedFileMap.keySet();
        for (Map.Entry<String, Set<String>> entry : mapProperties.entrySet()) {
            if ("itc_taxfile".equals(entry.getKey())) {
                continue;
            }
            Set<String> set = entry.getValue();
            // These fields are added to every related-table query alongside the requested ones.
            // The set is the one held in mapProperties, so it is changed in place.
            set.add("taxfile");
            set.add("boid");
            set.add("status");
            set.add("bsed");
            set.add("bsled");
            set.add("datastatus");
            Map<Long, DynamicObject> relatedInfo = TaxFileInfoServiceFactory.getRelatedInfo(taxFileBoIds, taxBsedFileMap, entry.getKey(), set);
            if (!CollectionUtils.isEmpty(relatedInfo)) {
                setResult(result, relatedInfo, fieldMap.get(entry.getKey()));
            }
        }
        return result;
    }

    /**
     * 历史数据设置成结果集
     *
     * @param result      结果集
     * @param relatedInfo 当前数据
     * @param pro         字段
     */
    private void setResult(HashMap<Long, Map<String, Object>> result, Map<Long, DynamicObject> relatedInfo,
                           Map<String, String> pro) {
        // Copies nothing when either map is empty.
        if (CollectionUtils.isEmpty(relatedInfo) || CollectionUtils.isEmpty(pro)) {
            return;
        }
        for (Map.Entry<Long, DynamicObject> entry : relatedInfo.entrySet()) {
            // The per-key map is created on first use, so several tables can add to the same
            // entry.
            Map<String, Object> map = result.computeIfAbsent(entry.getKey(),
                    key -> Maps.newHashMapWithExpectedSize(pro.size()));
            DynamicObject value = entry.getValue();
            for (Map.Entry<String, String> strEntry : pro.entrySet()) {
                // A bare base-data name stores the whole row, so bankcard maps to the itc_bankcard
                // row itself. Any other name stores one field, so bankcard.number stores that
                // row's number under bankcard.number.
                if (BASE_DATASET.contains(strEntry.getKey())) {
                    map.put(strEntry.getValue(), value);
                } else {
                    map.put(strEntry.getKey(), value.get(strEntry.getValue()));
                }
            }
        }
    }

    /**
     * 处理选择属性。
     *
     * @param selectProperties 原需要查询的属性列表
     * @param fieldMap         用于返回结果的字段对应关系的map(key：表名，value：原字段与表字段的映射关系)
     * @return key：表名，value：表需要查询的字段列表
     **/
    private Map<String, Set<String>> getSelectProperties(Collection<String> selectProperties,
                                                         Map<String, Map<String, String>> fieldMap) {
        Map<String, Set<String>> map = Maps.newHashMapWithExpectedSize(4);

        EntityType mainEntityType = EntityMetadataCache.getDataEntityType("itc_taxdatabasic");
        Map<String, IDataEntityProperty> fields = mainEntityType.getFields();
        // The table comes from FIELDNAME_MAP, looked up by the segment before the first dot, or by
        // the whole name when there is no dot.
        for (String selectProperty : selectProperties) {
            String entityName;
            if (selectProperty.contains(".")) {
                String str = selectProperty.substring(0, selectProperty.indexOf('.'));
                entityName = FIELDNAME_MAP.get(str);
            } else {
                entityName = FIELDNAME_MAP.get(selectProperty);
            }
            Map<String, String> tempMap = fieldMap.computeIfAbsent(entityName,
                    key -> Maps.newHashMapWithExpectedSize(4));
            // Names that map to no table are not queried.
            if (StringUtils.isEmpty(entityName)) {
                continue;
            }

            // Tax file names containing employeevid are read through employee, so employeevid.name
            // is queried as employee.name and mapped back from that field.
            if ("itc_taxfile".equals(entityName) && selectProperty.contains("employeevid")) {
                Set<String> set = map.computeIfAbsent(entityName, key -> Sets.newHashSetWithExpectedSize(8));
                String replace = selectProperty.replace("employeevid", "employee");
                set.add(replace);
                tempMap.put(selectProperty, replace);
                continue;
            }
            Set<String> set = map.computeIfAbsent(entityName, key -> Sets.newHashSetWithExpectedSize(8));
            // A dotted name whose prefix is a base-data field is read from that table without the
            // prefix, so bankcard.number is queried as number on itc_bankcard.
            if (selectProperty.contains(".") && BASE_DATASET.contains(selectProperty.substring(0, selectProperty.indexOf('.')))) {
                String substring = selectProperty.substring(selectProperty.indexOf('.') + 1);
                tempMap.put(selectProperty, substring);
                set.add(substring);
                continue;
            }
            // A bare base-data name selects every property of its base-data type, looked up in the
            // itc_taxdatabasic metadata, so that setResult can return the whole row. The field
            // there must be a BasedataProp, or the cast throws.
            if (BASE_DATASET.contains(selectProperty)) {
                IDataEntityProperty iDataEntityProperty = fields.get(selectProperty);
                IDataEntityType complexType = ((BasedataProp) iDataEntityProperty).getComplexType();
                DataEntityPropertyCollection properties = complexType.getProperties();
                for (IDataEntityProperty property : properties) {
                    set.add(property.getName());
                }
                tempMap.put(selectProperty, selectProperty);
                continue;
            }
            // Anything else, such as empposorgrel.x, is queried on its table under its own name.
            set.add(selectProperty);
            tempMap.put(selectProperty, selectProperty);
        }
        return map;
    }
}
