/*
 * What KeyBizInfoChangedHelper gathered before comparing: the ids to load per entity, the ids of
 * each tax file per entity, the fields to compare per entity, the new-to-last id pairs per entity
 * and the tax file owning each sub-record id.
 */
package kd.sit.itc.common.model.changetypemodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JudgeKeyBizInfoChangedContext {

    /**
     * entity -> tax file boid -> its sub-record ids
     */
    private final Map<String, Map<Long, Set<Long>>> taxFileSubInfoAndTaxFileIds;

    /**
     * entity -> sub-record ids to load
     */
    private final Map<String, Set<Long>> taxFileSubInfoIds;

    /**
     * entity -> fields to compare
     */
    private final Map<String, Set<String>> selectFieldMap;

    /**
     * entity -> new id -> last id
     */
    private final Map<String, Map<Long, Long>> newAndLastIds;

    /**
     * sub-record id -> tax file boid
     */
    private final Map<Long, Long> newIdLasIdAndTaxFileBoIds;

    public JudgeKeyBizInfoChangedContext(Set<Long> changeIds, Map<String, Map<Long, Set<Long>>> taxFileSubInfoAndTaxFileIds,
                                         Map<String, Set<Long>> taxFileSubInfoIds, Map<String, Set<String>> selectFieldMap,
                                         Map<String, Map<Long, Long>> newAndLastIds, Map<Long, Long> newIdLasIdAndTaxFileBoIds) {
        this.taxFileSubInfoAndTaxFileIds = taxFileSubInfoAndTaxFileIds;
        this.taxFileSubInfoIds = taxFileSubInfoIds;
        this.selectFieldMap = selectFieldMap;
        this.newAndLastIds = newAndLastIds;
        this.newIdLasIdAndTaxFileBoIds = newIdLasIdAndTaxFileBoIds;
    }

    /**
     * The entity's own id set (the caller may remove ids from it); null when the entity has none.
     */
    public Set<Long> getIds(String entityName) {
        return taxFileSubInfoIds.get(entityName);
    }

    /**
     * The entity's sub-record ids of the given tax files.
     */
    public Set<Long> getIdsByChangeId(Set<Long> taxFileBoIds, String entityName) {
        Set<Long> result = new HashSet<>(16);
        Map<Long, Set<Long>> idsOfFile = taxFileSubInfoAndTaxFileIds.get(entityName);
        if (idsOfFile == null) {
            return result;
        }
        for (Long taxFileBoId : taxFileBoIds) {
            Set<Long> ids = idsOfFile.get(taxFileBoId);
            if (ids != null) {
                result.addAll(ids);
            }
        }
        return result;
    }

    public Set<String> getSelectFieldMapByName(String entityName) {
        Set<String> fields = selectFieldMap.get(entityName);
        return fields == null ? new HashSet<>(0) : fields;
    }

    public Map<Long, Long> getNewAndLastIdsByEntityName(String entityName) {
        Map<Long, Long> pairs = newAndLastIds.get(entityName);
        return pairs == null ? new HashMap<>(0) : pairs;
    }

    public Long getTaxFileBoId(Long subInfoId) {
        return newIdLasIdAndTaxFileBoIds.get(subInfoId);
    }
}
