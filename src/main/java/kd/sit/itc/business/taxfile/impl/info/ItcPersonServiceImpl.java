/*
 * Serves employee person data for the itc app through the PersonInfoServiceImpl base. The
 * constructor hands the base a set of field names and a Guava view map that sends each listed name
 * to itself with any "employee$" prefix cut off, so "employee$id" maps to "id" while "name" stays
 * "name". findAttInfoByFile turns tax-file rows into keys and dates, then passes them to
 * getRelatedInfo, which in this class always returns an empty map.
 */
package kd.sit.itc.business.taxfile.impl.info;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.business.service.PersonInfoServiceImpl;

public class ItcPersonServiceImpl extends PersonInfoServiceImpl {

    public ItcPersonServiceImpl() {
        super(Sets.newHashSet("credentialstype", "percrenumber", "employee$id", "taxcrdltype"),
                Maps.asMap(Sets.newHashSet("employee$percrenumber", "name", "credentialstype", "percrenumber", "nationality", "birthday", "gender", "diploma", "marriagestatus", "employee$id", "taxcrdltype"), s -> (null == s || !s.startsWith("employee$") ? s : s.substring("employee$".length())))
        );
    }

    @Override
    public String generaName() {
        return "employee";
    }

    @Override
    public Map<String, Set<String>> relatedEntityNumber() {
        return Maps.newHashMapWithExpectedSize(0);
    }

    @Override
    public String supportAppId() {
        return "itc";
    }

    /**
     * @param taxFileBoIds 本地数据boid集合
     * @param propsSet     要获取的属性集合
     */
    @Override
    public Map<Long, DynamicObject> getRelatedInfo(Set<Long> taxFileBoIds, Map<Long, Date> taxFileBoIdAndBsed, Set<String> propsSet) {
        return Maps.newHashMapWithExpectedSize(0);
    }

    @Override
    public List<DynamicObject> findAttInfoByFile(List<DynamicObject> taxFiles, Set<String> propsSet) {
        // Each row gives one key: its own id when it is the current version, otherwise its boid.
        // The key's date is the row's bsed, and a later row with the same key overwrites the
        // earlier date.
        Set<Long> taxFileBoIds = Sets.newHashSetWithExpectedSize(taxFiles.size());
        Map<Long, Date> taxFileBoIdAndBsed = Maps.newHashMapWithExpectedSize(taxFiles.size());
        for (DynamicObject row : taxFiles) {

            if (row.getBoolean("iscurrentversion")) {

                taxFileBoIds.add(row.getLong("id"));
                taxFileBoIdAndBsed.put(row.getLong("id"), row.getDate("bsed"));

            } else {
                taxFileBoIds.add(row.getLong("boid"));
                taxFileBoIdAndBsed.put(row.getLong("boid"), row.getDate("bsed"));
            }
        }
        // With this class's getRelatedInfo the map is empty, so the list is empty unless a
        // subclass overrides it. The list holds the map's values in no fixed order.
        Map<Long, DynamicObject> mapResult = getRelatedInfo(taxFileBoIds, taxFileBoIdAndBsed, propsSet);

        return new ArrayList<>(mapResult.values());
    }

}
