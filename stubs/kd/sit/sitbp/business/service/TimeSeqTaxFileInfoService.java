// Stand-in for the sitbp info service of a time-sequenced tax file sub-entity (versions linked to the tax file by its "taxfile" field).
package kd.sit.sitbp.business.service;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;

public class TimeSeqTaxFileInfoService extends TaxFileInfoServiceImpl {

    private final String entityNumber;

    protected TimeSeqTaxFileInfoService(Set<String> keyProperties, Map<String, String> fieldNameMap) {
        super(keyProperties, fieldNameMap);
        this.entityNumber = null;
    }

    /** A plain service over a sub-entity of the store: names are "generaName$field". */
    public TimeSeqTaxFileInfoService(String entityNumber) {
        super(Collections.emptySet(), Collections.emptyMap());
        this.entityNumber = entityNumber;
    }

    @Override
    public String generaName() {
        return entityNumber.substring(entityNumber.indexOf('_') + 1);
    }

    @Override
    public String entityNumber() {
        return entityNumber;
    }

    @Override
    public Map<String, Set<String>> relatedEntityNumber() {
        return new HashMap<>(0);
    }

    @Override
    public String supportAppId() {
        return entityNumber.substring(0, entityNumber.indexOf('_'));
    }

    @Override
    protected String linkKey() {
        return "taxfile.id";
    }

    @Override
    public void gatherInfoOf(Map<Long, Map<String, Object>> data, Map<Long, List<DynamicObject>> filesByBo,
                             Map<String, String> props, TaxPeriodEntity taxPeriod, boolean useBoId) {
        if (filesByBo.isEmpty()) {
            return;
        }
        Map<Long, List<DynamicObject>> versionsByFile = versionsOf(filesByBo.keySet(), new LinkedHashSet<>(props.keySet()));
        Date start = startOf(taxPeriod);
        Date end = endOf(taxPeriod);
        for (Map.Entry<Long, List<DynamicObject>> entry : filesByBo.entrySet()) {
            List<DynamicObject> versions = versionsByFile.getOrDefault(entry.getKey(), Collections.emptyList());
            if (useBoId) {
                fill(data.get(entry.getKey()), pickOrLast(versions, start, end), props);
            } else {
                // each tax file version gets the sub-entity version that overlaps it
                for (DynamicObject file : entry.getValue()) {
                    fill(data.get(file.getLong("id")), pick(versions, file.getDate("bsed"), file.getDate("bsled")), props);
                }
            }
        }
    }

    @Override
    public Map<String, Object> loadKeyInfo(DynamicObject taxFile, Object relateId, boolean byVid, int editStatus) {
        if (relateId != null && byVid) {
            return super.loadKeyInfo(taxFile, relateId, true, editStatus);
        }
        if (relateId == null && editStatus == 0) {
            // a tax file being added has no stored sub-entity rows yet
            return keyInfoOf(null);
        }
        // the versions of the related row (by its boid), or of the tax file's row; the one covering the file's bsed
        long fileBoId = taxFile.getLong("boid") == 0L ? taxFile.getLong("id") : taxFile.getLong("boid");
        long id = relateId == null ? fileBoId : Long.parseLong(String.valueOf(relateId));
        List<DynamicObject> versions = versionsBy(relateId == null ? linkKey() : "boid", Collections.singleton(id), keyProperties)
                .getOrDefault(id, Collections.emptyList());
        Date bsed = taxFile.getDate("bsed");
        return keyInfoOf(bsed == null ? pickOrLast(versions, null, null) : pickOrLast(versions, bsed, bsed));
    }
}
