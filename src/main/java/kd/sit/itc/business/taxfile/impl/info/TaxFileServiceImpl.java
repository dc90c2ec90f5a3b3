/*
 * Reads tax-file records of entity itc_taxfile for the itc app on behalf of the
 * TaxFileInfoServiceImpl base. getRelatedInfo does the real work: it queries the versions of the
 * requested boids, keeps the admissible rows and picks, per boid, the row whose validity range
 * holds the date the caller gave for that boid. The constructor's map sends every name to itself,
 * because these fields carry no prefix. findLatestVersionByFileBoIdsAndDate answers with an empty
 * map, and findAttInfoByFile hands its input back unchanged.
 */
package kd.sit.itc.business.taxfile.impl.info;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.service.TaxFileInfoServiceImpl;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.util.SitDateUtil;

public class TaxFileServiceImpl extends TaxFileInfoServiceImpl {

    public TaxFileServiceImpl() {
        super(Sets.newHashSet("id", "boid", "number", "employee", "taxunit", "enable", "status", "datastatus", "bsed", "taxcrdltype"),
                Maps.asMap(Sets.newHashSet("id", "boid", "number", "taxunit", "org", "taxregion", "empgroup", "isescrowstaff", "taxstatus", "enable", "status", "datastatus", "iscurrentversion", "bsed", "bsled", "sourcevid", "empposorgrel", "employee", "employee.name", "employee.empnumber", "percrenumber", "diploma", "taxcrdltype")
                        , s -> s)
        );
    }

    @Override
    public String generaName() {
        return "taxfile";
    }

    @Override
    public String entityNumber() {
        return "itc_taxfile";
    }

    @Override
    public Map<String, Set<String>> relatedEntityNumber() {
        return Maps.newHashMapWithExpectedSize(0);
    }

    @Override
    public String supportAppId() {
        return "itc";
    }

    @Override
    protected Map<Long, Long> findLatestVersionByFileBoIdsAndDate(List<Long> boIds, DateRange validDateRange) {
        return Maps.newHashMapWithExpectedSize(0);
    }

    @Override
    public Map<Long, DynamicObject> getRelatedInfo(Set<Long> taxFileBoIds, Map<Long, Date> taxFileBoIdAndBsed, Set<String> propsSet) {

        // Rows with status E are excluded, and only the four listed data states pass. The boid
        // filter limits the query to the requested business objects.
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{DataStatusEnum.EFFECTING.getCode(),
                DataStatusEnum.EXPIRED.getCode(), DataStatusEnum.TO_EFFECT.getCode(), DataStatusEnum.DRAFT.getCode()});
        QFilter boIdFilter = new QFilter("boid", "in", taxFileBoIds);
        QFilter[] qFilters = {statusFilter, dataStatusFilter, boIdFilter};

        // An empty property set ends the call before any query, because there would be nothing to
        // select.
        if (CollectionUtils.isEmpty(propsSet)) {

            return Maps.newHashMapWithExpectedSize(0);
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber());
        // The selected properties must include id, boid, status, bsed and bsled, because every
        // later step reads them from the returned rows.
        DynamicObject[] dys = serviceHelper.query(String.join(",", propsSet), qFilters);
        if (null == dys || dys.length == 0) {

            return Maps.newHashMapWithExpectedSize(0);
        }

        ArrayList<DynamicObject> infos = Lists.newArrayListWithExpectedSize(dys.length);
        for (DynamicObject dy : dys) {

            // A row is kept when it is a version row (its id differs from its boid) or has status
            // A. For boid 100, a row with id 101 is kept whatever its status, while the row with
            // id 100 is kept only with status A.
            if (dy.getLong("id") != dy.getLong("boid") || "A".equals(dy.getString("status"))) {

                infos.add(dy);
            }
        }

        if (CollectionUtils.isEmpty(infos)) {

            return Maps.newHashMapWithExpectedSize(0);
        }

        // Grouping by boid collects all kept versions of one business object, so each can be
        // tested against that object's date.
        Map<Long, List<DynamicObject>> map = infos.stream().collect(Collectors.groupingBy(r -> r.getLong("boid")));

        HashMap<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(taxFileBoIds.size());

        map.forEach((key, val) -> {

            for (DynamicObject v : val) {

                Date date = taxFileBoIdAndBsed.get(key);
                Date bsed = v.getDate("bsed");
                Date bsled = v.getDate("bsled");
                // A version matches when the date passes SitDateUtil.isCover for its bsed and
                // bsled, or equals either bound. If several versions match, the last one in the
                // group wins, because put overwrites.
                if (SitDateUtil.isCover(date, bsed, bsled) || date.equals(bsed) || date.equals(bsled)) {

                    result.put(key, v);
                }
            }
        });

        return result;
    }

    @Override
    public List<DynamicObject> findAttInfoByFile(List<DynamicObject> taxFiles, Set<String> propsSet) {

        // Rows are returned as given, and propsSet is not used.
        return taxFiles;
    }
}
