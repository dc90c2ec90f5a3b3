/*
 * Describes the overseas-person record of entity itc_overseasperson for the itc app to the
 * time-sequenced tax-file info base: its group name and the related entities and fields it reads.
 * The constructor passes the base a set of prefixed key fields and a Guava view map that strips
 * "overseaperson$" from each listed name. So "overseaperson$bsed" maps to "bsed", while
 * "chinesename" maps to itself.
 */
package kd.sit.itc.business.taxfile.impl.info;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.sit.sitbp.business.service.TimeSeqTaxFileInfoService;

public class OverseaPersonServiceImpl extends TimeSeqTaxFileInfoService {

    public OverseaPersonServiceImpl() {
        super(Sets.newHashSet("overseaperson$id", "overseaperson$boid", "overseaperson$enable", "overseaperson$status", "overseaperson$bsed", "overseaperson$bsled", "overseaperson$taxfile"),
                Maps.asMap(Sets.newHashSet("chinesename", "taxreason", "otheridtype", "otheridnumber", "birthplace", "firstentrydate", "departdate", "address", "addresscity", "addresscounty", "addressinfo",
                        "overseaperson$id", "overseaperson$boid", "overseaperson$taxfile", "overseaperson$enable", "overseaperson$status", "overseaperson$datastatus", "overseaperson$iscurrentversion", "overseaperson$bsed", "overseaperson$bsled", "overseaperson$sourcevid")
                        , s -> null == s || !s.startsWith("overseaperson$") ? s : s.substring("overseaperson$".length()))
        );
    }

    @Override
    public String generaName() {
        return "overseaperson";
    }

    @Override
    public String entityNumber() {
        return "itc_overseasperson";
    }

    @Override
    public Map<String, Set<String>> relatedEntityNumber() {
        // Each entry pairs a related entity number with the fields to read from it. The expected
        // size is only a sizing hint, so both entries still fit.
        HashMap<String, Set<String>> map = Maps.newHashMapWithExpectedSize(1);
        map.put("itc_employment", Sets.newHashSet("emptype.number", "bsed", "bsled", "taxfile.id", "status", "boid"));
        map.put("itc_taxfile", Sets.newHashSet("bsed", "bsled", "status", "employee.nationality.id", "boid"));
        return map;
    }

    @Override
    public String supportAppId() {
        return "itc";
    }
}
