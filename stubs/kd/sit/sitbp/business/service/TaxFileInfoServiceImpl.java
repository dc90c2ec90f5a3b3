// Stand-in for the sitbp base of tax file info services: reads the versions of the tax file entity itself from the store.
package kd.sit.sitbp.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SitDateUtil;

public abstract class TaxFileInfoServiceImpl implements TaxFileInfoService {

    /** Key properties (as the caller names them) that make up the key info of a tax file. */
    protected final Set<String> keyProperties;

    private final Map<String, String> fieldNameMap;

    protected TaxFileInfoServiceImpl(Set<String> keyProperties, Map<String, String> fieldNameMap) {
        this.keyProperties = keyProperties;
        this.fieldNameMap = fieldNameMap;
    }

    @Override
    public Map<String, String> fieldNameMap() {
        return fieldNameMap;
    }

    /** The field of entityNumber() that holds the tax file boid: the tax file's own versions share it as boid. */
    protected String linkKey() {
        return "boid";
    }

    @Override
    public void gatherInfoOf(Map<Long, Map<String, Object>> data, Map<Long, List<DynamicObject>> filesByBo,
                             Map<String, String> props, TaxPeriodEntity taxPeriod, boolean useBoId) {
        Date start = startOf(taxPeriod);
        Date end = endOf(taxPeriod);
        for (Map.Entry<Long, List<DynamicObject>> entry : filesByBo.entrySet()) {
            if (useBoId) {
                DynamicObject version = pickOrLast(entry.getValue(), start, end);
                Map<String, Object> target = data.get(entry.getKey());
                if (target != null && version != null) {
                    target.put("id", version.getLong("id"));
                    fill(target, version, props);
                }
            } else {
                for (DynamicObject version : entry.getValue()) {
                    fill(data.get(version.getLong("id")), version, props);
                }
            }
        }
    }

    @Override
    public Map<Long, DynamicObject> getRelatedInfo(Set<Long> taxFileBoIds, Map<Long, Date> taxFileBoIdAndBsed, Set<String> propsSet) {
        Map<Long, DynamicObject> result = new HashMap<>(taxFileBoIds.size());
        if (taxFileBoIds.isEmpty()) {
            return result;
        }
        versionsOf(taxFileBoIds, propsSet).forEach((boId, versions) -> {
            Date date = taxFileBoIdAndBsed.get(boId);
            for (DynamicObject version : versions) {
                if (SitDateUtil.isCover(date, version.getDate("bsed"), version.getDate("bsled"))) {
                    result.put(boId, version);
                }
            }
        });
        return result;
    }

    @Override
    public List<DynamicObject> findAttInfoByFile(List<DynamicObject> taxFiles, Set<String> propsSet) {
        Map<Long, Date> dates = new HashMap<>(taxFiles.size());
        for (DynamicObject taxFile : taxFiles) {
            long boId = taxFile.getLong("boid");
            dates.put(boId == 0L ? taxFile.getLong("id") : boId, taxFile.getDate("bsed"));
        }
        return new ArrayList<>(getRelatedInfo(dates.keySet(), dates, propsSet).values());
    }

    /** Overridden by the module's tax file service; nothing calls the base. */
    protected Map<Long, Long> findLatestVersionByFileBoIdsAndDate(List<Long> boIds, DateRange validDateRange) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> loadKeyInfo(DynamicObject taxFile, Object relateId, boolean byVid, int editStatus) {
        DynamicObject row = taxFile;
        if (relateId != null && byVid) {
            row = new HRBaseServiceHelper(entityNumber()).loadOne(relateId);
        }
        return keyInfoOf(row);
    }

    protected Map<String, Object> keyInfoOf(DynamicObject row) {
        Map<String, Object> result = new HashMap<>(keyProperties.size());
        for (String key : keyProperties) {
            result.put(key, row == null ? null : row.get(fieldOf(key)));
        }
        return result;
    }

    /** Versions of entityNumber() per tax file boid, sorted by bsed. */
    protected Map<Long, List<DynamicObject>> versionsOf(Collection<Long> boIds, Set<String> props) {
        return versionsBy(linkKey(), boIds, props);
    }

    /** Versions of entityNumber() grouped by the key field, sorted by bsed; stored history versions win over the bare business row. */
    protected Map<Long, List<DynamicObject>> versionsBy(String key, Collection<Long> ids, Set<String> props) {
        Set<String> select = new LinkedHashSet<>();
        for (String prop : props) {
            select.add(fieldOf(prop));
        }
        select.add("id");
        select.add("boid");
        select.add("status");
        select.add("bsed");
        select.add("bsled");
        select.add(key);
        DynamicObject[] rows = new HRBaseServiceHelper(entityNumber()).query(String.join(",", select),
                new QFilter[]{new QFilter(key, "in", ids), new QFilter("status", "!=", "E")});
        Map<Long, List<DynamicObject>> groups = new HashMap<>();
        for (DynamicObject row : rows) {
            groups.computeIfAbsent(row.getLong(key), k -> new ArrayList<>()).add(row);
        }
        Map<Long, List<DynamicObject>> result = new HashMap<>(groups.size());
        groups.forEach((id, list) -> {
            List<DynamicObject> versions = list.stream().filter(row -> row.getLong("id") != row.getLong("boid"))
                    .collect(Collectors.toList());
            if (versions.isEmpty()) {
                versions = list;
            }
            versions.sort(Comparator.comparing(row -> row.getDate("bsed"), Comparator.nullsFirst(Comparator.naturalOrder())));
            result.put(id, versions);
        });
        return result;
    }

    /** The latest version starting on or before end and not ended before start (an empty bsled is open). */
    protected static DynamicObject pick(List<DynamicObject> versions, Date start, Date end) {
        DynamicObject found = null;
        for (DynamicObject version : versions) {
            if (SitDateUtil.isDateRangeOverlap(version.getDate("bsed"), version.getDate("bsled"), start, end)) {
                found = version;
            }
        }
        return found;
    }

    /** As pick, falling back to the latest version when none overlaps. */
    protected static DynamicObject pickOrLast(List<DynamicObject> versions, Date start, Date end) {
        DynamicObject found = pick(versions, start, end);
        return found != null || versions.isEmpty() ? found : versions.get(versions.size() - 1);
    }

    /** The period's start, or today without a period. */
    protected static Date startOf(TaxPeriodEntity taxPeriod) {
        return taxPeriod == null || taxPeriod.getStartDate() == null ? SITDateTimeUtils.getTodayDateWithoutTime() : taxPeriod.getStartDate();
    }

    /** The period's end, or today without a period. */
    protected static Date endOf(TaxPeriodEntity taxPeriod) {
        return taxPeriod == null || taxPeriod.getEndDate() == null ? SITDateTimeUtils.getTodayDateWithoutTime() : taxPeriod.getEndDate();
    }

    protected static void fill(Map<String, Object> target, DynamicObject row, Map<String, String> props) {
        if (target == null || row == null) {
            return;
        }
        props.forEach((name, field) -> target.put(name, row.get(field)));
    }
}
