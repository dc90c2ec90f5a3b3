/*
 * Base for tax-file extra-info gatherers, together with the static registry that runs every
 * gatherer. A static block discovers all TaxFileInfoGather implementations through ServiceLoader.
 * It records each entity's combined query properties and sorts the gatherers by priority.
 * gatherExtraInfo runs them in order, and each one receives only the tax files still marked as
 * successful. Within one gatherer, gather finds or creates the local info row per tax file, loads
 * the external info, and calls the subclass setValue once per file. Local rows are cached in the
 * operation context under the entity name, so repeated tax calculations reuse them.
 */
package kd.sit.itc.business.taxfile.impl.gather;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.api.TaxFileInfoGather;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public abstract class AbstractInfoGather<K, T> implements TaxFileInfoGather {

    private static final Log LOGGER = LogFactory.getLog(AbstractInfoGather.class);

    /**
     * Maps each extra-info entity to a comma-separated list of the properties to query. The list
     * always includes "taxfile.id", plus every property declared by gatherers sharing that entity.
     */
    protected final static Map<String, String> QUERY_PROPS = new HashMap<>(16);

    private final static List<TaxFileInfoGather> GATHER_LIST = new ArrayList<>(16);

    static {

        ServiceLoader<TaxFileInfoGather> serviceLoader = ServiceLoader.load(TaxFileInfoGather.class);
        Iterator<TaxFileInfoGather> iterator = serviceLoader.iterator();
        Map<String, Set<String>> propsSet = new HashMap<>(16);

        while (iterator.hasNext()) {
            TaxFileInfoGather next = iterator.next();
            GATHER_LIST.add(next);
            String entity = next.extraInfoEntity();
            Set<String> props = next.extraInfoProps();
            // Gatherers that report the same entity merge their properties into one set, so the
            // joined order follows the hash set rather than declaration order.
            Set<String> query = propsSet.computeIfAbsent(entity, k -> Sets.newHashSet("taxfile.id"));
            query.addAll(props);
        }

        for (Map.Entry<String, Set<String>> entry : propsSet.entrySet()) {
            QUERY_PROPS.put(entry.getKey(), StringUtils.join(entry.getValue().toArray(), ","));
        }

        // Ascending priority. List.sort is stable, so gatherers with the default Integer.MAX_VALUE
        // priority run last and keep their discovery order among themselves.
        GATHER_LIST.sort(Comparator.comparingInt(TaxFileInfoGather::priority));

    }

    @Override
    public int priority() {
        return Integer.MAX_VALUE;
    }

    @Override
    public BatchResult<DynamicObject> gather(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext) {

        // Optional JSON map of outside data, keyed by bizKey. When it is absent or empty, an empty
        // map is used.
        String outerInfoStr = taxFileOpContext.getOptionPara("outerInfo");

        Map<String, Object> outerInfos = Maps.newHashMapWithExpectedSize(8);

        if (!StringUtils.isEmpty(outerInfoStr)) {
            outerInfos = SerializationUtils.fromJsonString(outerInfoStr, Map.class);
        }

        //本表额外信息
        Map<Long, DynamicObject> localInfoMap = findOrCreateLocalInfo(taxFiles, taxFileOpContext, outerInfos);

        //外部额外信息
        Map<K, T> extraInfoMap = extraInfos(taxFiles, taxFileOpContext, outerInfos);

        BatchResult<DynamicObject> batchResult = new BatchResult<>(true, new ArrayList<>(taxFiles.size()));

        for (DynamicObject taxFile : taxFiles) {

            DynamicObject localInfo = localInfoMap.get(taxFile.getLong("id"));

            // A missing entry gives a null outerInfo, and subclasses receive that null.
            Map<String, Object> outerInfo = MapUtils.getMap(outerInfos, bizKey(taxFile));

            T extraInfo = extraInfoMap.get(extraKeyFromTaxFile(taxFile, outerInfo));
            batchResult.addBaseResult(setValue(taxFile, localInfo, extraInfo, outerInfo));

        }

        return batchResult;

    }

    protected String bizKey(DynamicObject obj) {
        // Employee, tax region and tax unit ids joined with underscores. For example, ids 10, 20
        // and 30 give "10_20_30".
        return String.format("%s_%s_%s", obj.getString("employee.id"), obj.getString("taxregion.id"), obj.getString("taxunit.id"));
    }

    /**
     * 查询或创建本表的信息，考虑到多次算税循环调用gather的情况，在上下文来回传递
     */
    protected Map<Long, DynamicObject> findOrCreateLocalInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext,
                                                             Map<String, Object> outerInfos) {

        String extraKey = extraInfoEntity();

        LOGGER.info("by dev findOrCreateLocalInfo :extraKey = {}", extraKey);

        // Uses the entity name as the cache key in the context. A cached map is returned as it is,
        // even if the tax file list differs from the earlier call.
        Map<Long, DynamicObject> extraInfo = taxFileOpContext.getInfo(extraKey);

        //找到说明之前循环已经查过了，直接返回
        if (extraInfo != null) {
            LOGGER.info("by dev findOrCreateLocalInfo : {},  size = {}", extraKey, extraInfo.size());
            return extraInfo;
        }

        // An empty tax file list returns a new map and stores nothing in the context.
        if (CollectionUtils.isEmpty(taxFiles)) {
            return Maps.newHashMap();
        }

        extraInfo = queryLocalInfo(taxFiles, extraKey, outerInfos);
        taxFileOpContext.addExtraInfo(extraKey, extraInfo);
        LOGGER.info("by dev findOrCreateLocalInfo : {}, size = {}", extraKey, extraInfo.size());
        return extraInfo;

    }

    protected Map<Long, DynamicObject> queryLocalInfo(List<DynamicObject> taxFiles, String extraKey, Map<String, Object> outerInfos) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(extraKey);
        // Boid values of 0 are dropped from the query, but those files can still get new rows
        // below.
        Long[] taxFileIds = taxFiles.stream().map(dy -> dy.getLong("boid")).filter(dy -> dy != 0L)
                .toArray(Long[]::new);

        // Collectors.toMap throws on duplicate ids, so every tax file in the list must have a
        // distinct id.
        Map<Long, DynamicObject> taxfileMap = taxFiles.stream()
                .collect(Collectors.toMap(taxFileInfo -> taxFileInfo.getLong("id"), taxFileInfo -> taxFileInfo));

        DynamicObjectType dynamicObjectType = null;

        Map<Long, DynamicObject> extraInfo = new HashMap<>(taxFiles.size());
        TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber(extraKey);


        if (!ArrayUtils.isEmpty(taxFileIds) && infoService != null) {

            QFilter filter = new QFilter("taxfile.id", "in", taxFileIds);
            // Restricts the query to current historical versions with status "A" or "C". The query
            // runs only when the entity has a registered TaxFileInfoService.
            filter.and(BaseDataHisHelper.getHisCurrFilter());
            filter.and("status", "in", Lists.newArrayList("A", "C"));
            DynamicObject[] query = serviceHelper.loadDynamicObjectArray(extraKey, new QFilter[]{filter});

            if (query != null && query.length != 0) {

                for (DynamicObject obj : query) {
                    if (whetherSetInfoToExtraInfo(taxfileMap.get(obj.getLong("taxfile.id")), outerInfos)) {
                        extraInfo.put(obj.getLong("taxfile.id"), obj);
                    }
                }
                // Remembers the loaded type so that new rows use the same type as the loaded ones.
                dynamicObjectType = query[0].getDynamicObjectType();
            }
        }

        if (taxFiles.size() != extraInfo.size()) {
            ORM orm = ORM.create();
            // Reserves one id for each tax file without a row. For example, 5 files with 3 found
            // rows reserve 2 ids. Files excluded by whetherSetInfoToExtraInfo leave their reserved
            // ids unused.
            long[] pkIds = orm.genLongIds(extraKey, taxFiles.size() - extraInfo.size());
            AtomicInteger index = new AtomicInteger(0);

            for (DynamicObject taxFile : taxFiles) {

                if (!whetherSetInfoToExtraInfo(taxFile, outerInfos)) {
                    continue;
                }

                long fileId = taxFile.getLong("id");
                if (extraInfo.containsKey(fileId)) {
                    continue;
                }

                DynamicObject object;

                if (dynamicObjectType != null) {
                    object = (DynamicObject) dynamicObjectType.createInstance();
                } else {
                    object = serviceHelper.generateEmptyDynamicObject();
                }

                // The new row points to a minimal tax file that carries only the id and bsed of
                // the file being processed.
                DynamicObject taxFileEmpty = serviceHelper.generateEmptyDynamicObject("itc_taxfile");
                taxFileEmpty.set("id", taxFile.getLong("id"));
                taxFileEmpty.set("bsed", taxFile.get("bsed"));
                long pkId = pkIds[index.getAndIncrement()];

                object.set("id", pkId);
                object.set("taxfile", taxFileEmpty);
                extraInfo.put(fileId, object);
            }
        }

        return extraInfo;

    }

    /**
     * 是否需要把当前个税档案，设置到额外信息中
     */
    protected boolean whetherSetInfoToExtraInfo(DynamicObject taxFile, Map<String, Object> outerInfos) {
        return true;
    }

    /**
     * 额外附加表
     */
    protected abstract Map<K, T> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos);

    /**
     * 根据个税档获取从表key
     */
    protected abstract Object extraKeyFromTaxFile(DynamicObject taxFile, Map<String, Object> outerInfo);

    protected abstract BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localInfo, T extraInfo, Map<String, Object> outerInfo);

    public static BatchResult<DynamicObject> gatherExtraInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext) {
        // Starts with every tax file marked as successful. Each gatherer's failed files move to
        // the failure side, so later gatherers never see them.
        BatchResult<DynamicObject> batchResult = new BatchResult<>(true, taxFiles);
        for (TaxFileInfoGather gather : GATHER_LIST) {
            List<DynamicObject> successResult = batchResult.getSuccessResult();
            // Stops early once no tax file is left as successful.
            if (CollectionUtils.isEmpty(successResult)) {
                return batchResult;
            }
            if (gather.shouldSkip(taxFileOpContext)) {
                continue;
            }
            BatchResult<DynamicObject> result = gather.gather(successResult, taxFileOpContext);
            // A gatherer whose batch is not successful ends the run, and its own result is
            // returned instead of the accumulated one.
            if (!result.isSuccess()) {
                return result;
            }
            List<ResultItem<DynamicObject>> failResultOriginal = result.getFailResultOriginal();
            if (!CollectionUtils.isEmpty(failResultOriginal)) {
                failResultOriginal.forEach(obj -> batchResult.successItemToFail(obj.getData(), obj.getMessage()));
            }
        }
        return batchResult;
    }

}
