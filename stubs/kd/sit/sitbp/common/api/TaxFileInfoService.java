// Stand-in for the sitbp tax file info service interface: one entity's info about tax files (a tax file itself or a sub-entity).
package kd.sit.sitbp.common.api;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;

public interface TaxFileInfoService {

    /** Group name; prefixed property names look like "generaName$field". */
    String generaName();

    String entityNumber();

    Map<String, Set<String>> relatedEntityNumber();

    String supportAppId();

    /** Caller's property name -> field name of entityNumber(). */
    Map<String, String> fieldNameMap();

    /** The field of entityNumber() a caller's property name stands for ("overseaperson$bsed" -> "bsed"). */
    default String fieldOf(String name) {
        String field = fieldNameMap().get(name);
        if (field != null) {
            return field;
        }
        String prefix = generaName() + "$";
        return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
    }

    /**
     * Puts the requested properties (caller name -> field name) into the data maps of the tax files.
     * data is keyed by tax file boid (useBoId) or version id; filesByBo holds the versions per boid, sorted by bsed.
     */
    void gatherInfoOf(Map<Long, Map<String, Object>> data, Map<Long, List<DynamicObject>> filesByBo,
                      Map<String, String> props, TaxPeriodEntity taxPeriod, boolean useBoId);

    /** Per tax file boid, the row of entityNumber() whose version covers the date given for that boid. */
    Map<Long, DynamicObject> getRelatedInfo(Set<Long> taxFileBoIds, Map<Long, Date> taxFileBoIdAndBsed, Set<String> propsSet);

    /**
     * Key info of a tax file from this entity: key property -> value. relateId names the related row of this entity
     * (a boid, or a version id when byVid); editStatus 0 means the tax file is being added.
     */
    Map<String, Object> loadKeyInfo(DynamicObject taxFile, Object relateId, boolean byVid, int editStatus);

    /** The rows of entityNumber() that belong to the given tax file rows. */
    List<DynamicObject> findAttInfoByFile(List<DynamicObject> taxFiles, Set<String> propsSet);
}
