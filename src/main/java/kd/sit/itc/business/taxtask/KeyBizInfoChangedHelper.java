/*
 * Flags tax-file inputs whose key business data differs between an old and a new sub-record. The
 * fields to compare come from the metadata of the query entity itc_taxfilekeybizinfochanged and
 * are grouped by joined entity. Each input's per-entity newId/lastId pairs are first checked for
 * completeness and gathered into a JudgeKeyBizInfoChangedContext. Then each entity's records are
 * loaded in one query and compared field by field. A single changeIds set collects the taxFileBoId
 * of every flagged input, and setInfoChange(true) is applied only after all entities have been
 * processed.
 */
package kd.sit.itc.business.taxtask;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.changetypemodel.InfoChangeDo;
import kd.sit.itc.common.model.changetypemodel.JudgeKeyBizInfoChangedContext;
import kd.sit.itc.common.model.changetypemodel.OldNewValue;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;

public class KeyBizInfoChangedHelper {

    private static final Log LOGGER = LogFactory.getLog(KeyBizInfoChangedHelper.class);

    /**
     * Only the inputs' infoChange flags are changed; nothing is returned, and an empty or null
     * list is a no-op.
     */
    public static void judgeKeyBizInfoChanged(List<InfoChangeDo> infos) {
        if (CollectionUtils.isEmpty(infos)) {
            return;
        }
        // Per entity name, every complete new and last sub-record id; these are the candidate
        // records to load.
        Map<String, Set<Long>> taxFileSubInfoIds = Maps.newHashMapWithExpectedSize(16);  //子集的Id
        // Per entity, taxFileBoId mapped to its new/last id pair; putIfAbsent below keeps only the
        // first pair seen for a tax file.
        Map<String, Map<Long, Set<Long>>> taxFileSubInfoAndTaxFileIds = Maps.newHashMapWithExpectedSize(16);
        // Per entity, newId mapped to lastId; judgeChanged walks these pairs to decide which
        // records to compare.
        Map<String, Map<Long, Long>> newAndLastIds = Maps.newHashMapWithExpectedSize(16);
        // Any sub-record id, new or last, mapped back to the taxFileBoId that owns it, so a
        // changed record can be traced to its input.
        Map<Long, Long> newIdLasIdAndTaxFileBoIds = Maps.newHashMapWithExpectedSize(16);
        // 获取跟人员信息新增，调整相关的的信息
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("itc_taxfilekeybizinfochanged");
        List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
        List<JoinEntity> joinEntitys = queryEntityType.getJoinEntitys();
        // The main entity alias is added too, so fields that match no joined entity still have an
        // entry.
        Set<String> entityNames = joinEntitys.stream().map(JoinEntity::getEntityName).collect(Collectors.toSet());
        String alias = queryEntityType.getEntityAlias();
        entityNames.add(alias);
        //存在缺失的业务数据Id
        Set<Long> changeIds = Sets.newHashSetWithExpectedSize(16);
        //获取每个实体的字段
        Map<String, Set<String>> selectFieldMap = Maps.newHashMapWithExpectedSize(entityNames.size());
        Set<String> aliasFieldSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> notAliasFieldSet = Sets.newHashSetWithExpectedSize(16);
        // A field is assigned to an entity when its alias starts with that entity's "name.", and
        // that prefix is stripped. For example, "ent.a.b" under entity "ent" becomes "a.b",
        // which doJudge then walks as a reference path.
        for (String entityName : entityNames) {
            Set<String> fields = Sets.newHashSetWithExpectedSize(16);
            // 实体字段
            for (QuerySelectField selectField : selectFields) {
                // 实体.字段
                String fieldName = selectField.getAlias();
                // This is a prefix test on "name.". A field that matched an earlier entity is kept
                // out of the main-alias set permanently through notAliasFieldSet.
                if (fieldName.startsWith(entityName + ".")) {
                    // 实体字段
                    String str = fieldName.replace(entityName + ".", "");
                    fields.add(str);
                    // 从主实体字段中移除fieldName
                    aliasFieldSet.remove(fieldName);
                    notAliasFieldSet.add(fieldName);
                } else {
                    if(!notAliasFieldSet.contains(fieldName)) {
                        aliasFieldSet.add(fieldName);
                    }
                }
            }
            selectFieldMap.put(entityName, fields);
        }
        // This overwrites whatever the loop stored for the alias. The main entity ends up with the
        // fields that matched no entity name, with their aliases left unstripped.
        selectFieldMap.put(alias, aliasFieldSet);
        //将需要调用值判断是否数据修改的数据按照 实体分类获得过人员数据。way:实体会过来多个数据，但是可能缺失子集为null-》这样就不会执行
        //如果总实体的数据会出现缺失那为了保证数据的一致性要一起验证因数据缺失导致数据变更
        //获取所有的实体的数据，获取除去数据缺失之外的数据变更和更改数据。
        for (InfoChangeDo info : infos) {
            Map<String, OldNewValue> data = info.getData();
            for (Map.Entry<String, OldNewValue> entry : data.entrySet()) {
                String key = entry.getKey();
                //跳过未配置的实体
                if(!entityNames.contains(key)){
                    continue;
                }
                //跳过没有需比较字段的实体
                if(!selectFieldMap.containsKey(key) || CollectionUtils.isEmpty(selectFieldMap.get(key))){
                    continue;
                }
                // The set is created before the id check, so an entity can have an empty id set
                // when every pair was skipped.
                Set<Long> set = taxFileSubInfoIds.computeIfAbsent(key, k ->Sets.newHashSetWithExpectedSize(16));
                OldNewValue value = entry.getValue();
                HashSet<Long> subInfoIdSet = Sets.newHashSetWithExpectedSize(2);
                //验证new和lastId 是否正常
                if(!isContinueAndSetIds(info,value,set,changeIds,subInfoIdSet)){
                    continue;
                }
                //实体 》人员人员实体主键》获取拥有子集
                //同一个实体对应一个集合.
                Map<Long, Set<Long>> map = taxFileSubInfoAndTaxFileIds.computeIfAbsent(entry.getKey(),k -> Maps.newHashMapWithExpectedSize(16));
                map.putIfAbsent(info.getTaxFileBoId(),subInfoIdSet);
                taxFileSubInfoAndTaxFileIds.putIfAbsent(key,map);
                //将实体的new和lastid
                Map<Long, Long> newAndLastIdMap = newAndLastIds.computeIfAbsent(entry.getKey(),k -> Maps.newHashMapWithExpectedSize(16));
                // A newId that repeats across inputs keeps its first lastId.
                newAndLastIdMap.putIfAbsent(entry.getValue().getNewId(),entry.getValue().getLastId());
                //new和lastid对应的业务数据id
                newIdLasIdAndTaxFileBoIds.put(entry.getValue().getNewId(),info.getTaxFileBoId());
                newIdLasIdAndTaxFileBoIds.put(entry.getValue().getLastId(),info.getTaxFileBoId());
            }
        }
        // If tax files are duplicated, the first input wins; changeIds are resolved through this
        // map at the end.
        Map<Long, InfoChangeDo> infoChangeDoMap = infos.stream().collect(Collectors.toMap(InfoChangeDo::getTaxFileBoId, info -> info,(v1,v2) -> v1));
        JudgeKeyBizInfoChangedContext judgeKeyBizInfoChangedContext = new JudgeKeyBizInfoChangedContext(changeIds, taxFileSubInfoAndTaxFileIds, taxFileSubInfoIds, selectFieldMap,newAndLastIds,newIdLasIdAndTaxFileBoIds);

        // changeIds grows while this loop runs. Ids of tax files already flagged by an earlier
        // entity are dropped before querying, so the iteration order of the hash set decides which
        // entity flags a file first.
        for (String entityName : entityNames) {
            //根据实体获取增量变更的数据Id
            Set<Long> ids = judgeKeyBizInfoChangedContext.getIds(entityName);
            if(CollectionUtils.isEmpty(ids)){
                LOGGER.info("entityName is empty{}",entityName);
                continue;
            }
            LOGGER.info("KeyBizInfoChangedHelper WYF002 :{}---{}",entityName,ids.toString());
            // Records belonging to already-flagged tax files are removed, so they are not loaded
            // again. Their pairs then find no loaded records in judgeChanged and are skipped.
            if(!CollectionUtils.isEmpty(changeIds)) {
                Set<Long> changeSubInfoIds = judgeKeyBizInfoChangedContext.getIdsByChangeId(changeIds, entityName);
                if(!CollectionUtils.isEmpty(changeSubInfoIds)) {
                    ids.removeAll(changeSubInfoIds);
                }
            }
            if(CollectionUtils.isEmpty(ids)){
                LOGGER.info("KeyBizInfoChangedHelper WYF003331 ids empty :{}", entityName);
                LOGGER.info("KeyBizInfoChangedHelper WYF003332 ids empty changeIds :{}",changeIds.toString());
                continue;
            }
            LOGGER.info("KeyBizInfoChangedHelper WYF0033334 :{}----{}", entityName,ids.toString());
            doJudgeKeyBizInfoChanged(judgeKeyBizInfoChangedContext,entityName,ids,changeIds);
        }
        // Every changeId comes from an input's taxFileBoId, directly or through the context, so
        // the lookup expects a matching input.
        for (Long changeId : changeIds) {
            InfoChangeDo infoChangeDo = infoChangeDoMap.get(changeId);
            LOGGER.info("KeyBizInfoChangedHelper WYF00020230207 :{}",changeId);
            infoChangeDo.setInfoChange(true);
        }
    }

    /**
     * Returns true only when both ids are non-null, non-zero and different. In that case both ids
     * go into the entity's id set and the per-file set. Both null, or equal ids such as 0/0, mean
     * no change and return false. Any other mix flags the file and also returns false. For
     * example, newId=5 with lastId=null or lastId=0 flags the file.
     */
    private static boolean isContinueAndSetIds(InfoChangeDo info, OldNewValue value, Set<Long> ids,Set<Long> changeIds,Set<Long> subInfoIdSet) {
        Long newId = value.getNewId();
        Long lastId= value.getLastId();
        //判断是 当前数据发生变化
        if(null == newId && null == lastId) {
            return false;
        }
        //判断new和lastid是否一样
        if(null != newId && newId.equals(lastId)) {
            return false;
        }
        //验证数据完整性
        if(null != newId && null != lastId && newId!=0 && lastId !=0) {
            //增量变更的数据
            ids.add(newId);
            subInfoIdSet.add(newId);
            ids.add(lastId);
            subInfoIdSet.add(lastId);
            return true;
        }
        changeIds.add(info.getTaxFileBoId());
        return false;
    }

    /**
     * Runs the query and comparison for one entity. Any exception is logged and rethrown as
     * KDBizException, which aborts the whole judgeKeyBizInfoChanged call.
     */
    private static void doJudgeKeyBizInfoChanged(JudgeKeyBizInfoChangedContext judgeKeyBizInfoChangedContext, String entityName, Set<Long> ids,Set<Long> changeIds) {
        try {
            if(CollectionUtils.isEmpty(ids)) {
                LOGGER.info("KeyBizInfoChangedHelper WYF00331 :{}", entityName);
                return;
            }
            //根据实体过滤字段
            Set<String> fieldSets = judgeKeyBizInfoChangedContext.getSelectFieldMapByName(entityName);
            // 获取 实体数据
            DynamicObject[] dys = getDatas(entityName,ids,String.join(",",fieldSets));
            if (dys == null || dys.length==0) {
                return;
            }
            LOGGER.info("KeyBizInfoChangedHelper WYF0034 :{}---{}", entityName,ids.toString());
            //收集发生变化的业务数据Id
            judgeChanged(dys,judgeKeyBizInfoChangedContext,entityName,changeIds);
        } catch (Exception ext) {
            LOGGER.error(ext);
            throw new KDBizException(ext, new ErrorCode("", "doJudgeKeyBizInfoChanged error"));
        }
    }

    /**
     * Indexes the loaded records by id. Each newId-to-lastId pair of the entity is then resolved
     * against this index.
     */
    private static void judgeChanged(DynamicObject[] dys, JudgeKeyBizInfoChangedContext judgeContext, String entityName, Set<Long> changeIds) {
        Map<Long, DynamicObject> map = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy,(k1,k2) -> k1));
        Map<Long, Long> newAndLastIds = judgeContext.getNewAndLastIdsByEntityName(entityName);
        LOGGER.info("KeyBizInfoChangedHelper WYF0035 :{}", entityName);
        for (Map.Entry<Long, Long> entry : newAndLastIds.entrySet()) {
            DynamicObject newDy = map.get(entry.getKey());
            DynamicObject lastDy = map.get(entry.getValue());
            LOGGER.info("KeyBizInfoChangedHelper WYF0035 :{}----{}", entry.getKey(),entry.getValue());
            // Neither record was loaded, for example because its ids were removed for an
            // already-flagged file, so the pair is ignored.
            if (null == newDy && null == lastDy) {
                continue;
            }
            // If only one side of a pair exists in storage, that counts as a change to the owning
            // tax file.
            if (null == newDy) {
                changeIds.add(judgeContext.getTaxFileBoId(lastDy.getLong("id")));
                continue;
            }
            if (null == lastDy) {
                changeIds.add(judgeContext.getTaxFileBoId(newDy.getLong("id")));
                continue;
            }
            // 获取实体对应的需要变更的字段
            Set<String> fields = judgeContext.getSelectFieldMapByName(entityName);
            // Both records exist, so the entity's configured fields decide whether the file is
            // flagged.
            if(doJudge(newDy, lastDy,fields)) {
                changeIds.add(judgeContext.getTaxFileBoId(newDy.getLong("id")));
            }
        }
    }
    /**
     * 判断关键商业是否更改
     *
     * @param newDy 新子集数据
     * @param lastDy    上一个子集数据
     * */
    private static boolean doJudge(DynamicObject newDy, DynamicObject lastDy, Set<String> fields) {
        // Stops at the first differing field. Fields are compared either directly or, for dotted
        // paths, on the last referenced object.
        boolean isChange = false;
        String s1 = ""+newDy.getLong("id")+"---"+lastDy.getLong("id")+fields.toString();
        LOGGER.info("KeyBizInfoChangedHelper Changed boids is :{}", s1);
        for(String field : fields) {
            // 多级字段：逐级取关联对象后比较最后一级字段
            if(field.contains(".")) {
                // For "a.b.c": step i=0 reads reference a on both records and sets fieldCode to b;
                // step i=1 reads b and sets fieldCode to c. The two c values are then compared on
                // the last pair of objects.
                String[] split = field.split("\\.");
                DynamicObject newObj = null;
                DynamicObject oldDy = null;
                DynamicObject newObject = null;
                DynamicObject oldDyObject = null;
                String fieldCode = null;
                for (int i = 0; i < split.length-1; i++) {
                    if(null == newObject) {
                        newObj = newDy.getDynamicObject(split[i]);
                        newObject = newObj;
                    }  else {
                        newObj = newObject.getDynamicObject(split[i]);
                        newObject = newObj;
                    }
                    if(null == oldDyObject) {
                        oldDy = lastDy.getDynamicObject(split[i]);
                        oldDyObject = oldDy;
                    } else {
                        oldDy = oldDyObject.getDynamicObject(split[i]);
                        oldDyObject = oldDy;
                    }
                    // Stops as soon as either side's reference is empty. fieldCode then keeps the
                    // segment from the last successful step.
                    if(null == newObj || null == oldDy) {
                        break;
                    }
                    fieldCode = split[i+1];
                }
                // If both reference chains are empty, the field counts as unchanged.
                if (null == newObj && null == oldDy) {
                    continue;
                }
                // If only one chain is empty, the field counts as changed.
                if(null != newObj && null != oldDy) {
                    if(!SITBaseDataHelper.fieldIsEqual(newObj,oldDy,fieldCode)) {
                        isChange = true;
                        break;
                    }
                } else {
                    isChange = true;
                    break;
                }
            } else {
                // Plain fields are compared directly on the two records.
                if (!SITBaseDataHelper.fieldIsEqual(newDy, lastDy, field )) {
                    isChange = true;
                    break;
                }
            }
        }
        String s2 = ""+newDy.getLong("id")+"---"+lastDy.getLong("id")+fields +"--"+isChange;
        LOGGER.info("KeyBizInfoChangedHelper Changed boids is :{}", s2);
        return isChange;
    }
    /**
     * Loads only the requested fields for the given ids through HRBaseServiceHelper on the entity
     * named by key.
     */
    private static DynamicObject[] getDatas(String key, Set<Long> ids, String selectFields){
        LOGGER.info("KeyBizInfoChangedHelper WYF0033 :{}----{}-----{}", key,ids.toString(),selectFields);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(key);
        // This removes 0L from the caller's set itself, not from a copy.
        ids.remove(0L);
        QFilter filter = new QFilter("id","in",ids);
        return helper.query(selectFields,new QFilter[]{filter});
    }



}
