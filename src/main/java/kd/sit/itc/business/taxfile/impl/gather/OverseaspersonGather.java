/*
 * Fills a tax file's overseas-person record only from data the caller supplies: extraInfos always
 * returns an empty map and setValue never reads extraValue. whetherSetInfoToExtraInfo decides for
 * each tax file whether the record is touched, by looking for a non-empty "overseasperson" map
 * under the file's bizKey. setValue then copies bsed and status from the tax file. It overwrites
 * each overseas field the outer map provides and leaves absent or empty ones as they were.
 */
package kd.sit.itc.business.taxfile.impl.gather;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class OverseaspersonGather extends AbstractInfoGather<Object, Map<String, Object>> {
    private static final Log LOGGER = LogFactory.getLog(OverseaspersonGather.class);

    public OverseaspersonGather() {
    }

    /**
     * Each level is checked in turn, so a null or empty outer map, a missing or empty entry for
     * this file's bizKey, or an empty "overseasperson" map all give false; for example {key:
     * {overseasperson: {}}} gives false.
     */
    protected boolean whetherSetInfoToExtraInfo(DynamicObject taxFile, Map<String, Object> outerInfos) {
        if (CollectionUtils.isEmpty(outerInfos)) {
            return false;
        } else {
            Map<String, Object> info = MapUtils.getMap(outerInfos, this.bizKey(taxFile));
            if (CollectionUtils.isEmpty(info)) {
                return false;
            } else {
                Map<String, Object> subInfo = MapUtils.getMap(info, "overseasperson");
                return CollectionUtils.isEmpty(subInfo) ? false : true;
            }
        }
    }

    protected Map<Object, Map<String, Object>> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        return Maps.newHashMap();
    }

    /**
     * Keys by the tax file's own id, not by employee.
     */
    protected Object extraKeyFromTaxFile(DynamicObject taxFile, Map<String, Object> outerInfo) {
        return taxFile.getLong("id");
    }

    protected BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localValue, Map<String, Object> extraValue, Map<String, Object> outerInfo) {
        // Unlike whetherSetInfoToExtraInfo, this reads "overseasperson" straight from outerInfo
        // without a bizKey lookup.
        Map<String, Object> overseasPerson = MapUtils.getMap(outerInfo, "overseasperson");
        // With no local record nothing is written, yet the result is still a success carrying the
        // tax file.
        if (!Objects.isNull(localValue)) {
            // bsed is copied only when the record has none, so an existing value is never
            // replaced.
            if (localValue.get("bsed") == null) {
                localValue.set("bsed", taxFile.get("bsed"));
            }

            // Any non-empty tax file status is copied as is; an empty or null one becomes "A".
            String status = taxFile.getString("status");
            if (StringUtils.isNotEmpty(status)) {
                localValue.set("status", status);
            } else {
                localValue.set("status", "A");
            }

            if (!CollectionUtils.isEmpty(overseasPerson)) {
                String chinesename = MapUtils.getString(overseasPerson, "chinesename");
                if (StringUtils.isNotEmpty(chinesename)) {
                    localValue.set("chinesename", chinesename);
                }

                // MapUtils.getLong gives null when the value is absent or cannot be read as a
                // number, so such input leaves taxreason unchanged; the stored value comes from
                // SitCommonServiceHelper.setDynamicObj with itc_taxreason.
                Long taxreason = MapUtils.getLong(overseasPerson, "taxreason");
                if (!Objects.isNull(taxreason)) {
                    localValue.set("taxreason", SitCommonServiceHelper.setDynamicObj(localValue, overseasPerson, "taxreason", "itc_taxreason"));
                }

                Long otheridtype = MapUtils.getLong(overseasPerson, "otheridtype");
                if (!Objects.isNull(otheridtype)) {
                    localValue.set("otheridtype", SitCommonServiceHelper.setDynamicObj(localValue, overseasPerson, "otheridtype", "sitbs_taxcrdltype"));
                }

                String otheridnumber = MapUtils.getString(overseasPerson, "otheridnumber");
                if (StringUtils.isNotEmpty(otheridnumber)) {
                    localValue.set("otheridnumber", otheridnumber);
                }

                Long birthplace = MapUtils.getLong(overseasPerson, "birthplace");
                if (!Objects.isNull(birthplace)) {
                    localValue.set("birthplace", SitCommonServiceHelper.setDynamicObj(localValue, overseasPerson, "birthplace", "hbss_nationality"));
                }

                // Only a null value is skipped; any present value goes through BaseDataConverter
                // to a Date before being written.
                Object firstentrydate = MapUtils.getObject(overseasPerson, "firstentrydate");
                if (!Objects.isNull(firstentrydate)) {
                    localValue.set("firstentrydate", BaseDataConverter.convert(firstentrydate, Date.class));
                }

                Object departdate = MapUtils.getObject(overseasPerson, "departdate");
                if (!Objects.isNull(departdate)) {
                    localValue.set("departdate", BaseDataConverter.convert(departdate, Date.class));
                }

                // The three address levels are checked only for presence, not numeric form, and
                // each is resolved against bd_admindivision on its own, so a city can be set
                // without the higher level.
                Object address = MapUtils.getObject(overseasPerson, "address");
                if (!Objects.isNull(address)) {
                    localValue.set("address", SitCommonServiceHelper.setDynamicObj(localValue, overseasPerson, "address", "bd_admindivision"));
                }

                Object addresscity = MapUtils.getObject(overseasPerson, "addresscity");
                if (!Objects.isNull(addresscity)) {
                    localValue.set("addresscity", SitCommonServiceHelper.setDynamicObj(localValue, overseasPerson, "addresscity", "bd_admindivision"));
                }

                Object addresscounty = MapUtils.getObject(overseasPerson, "addresscounty");
                if (!Objects.isNull(addresscounty)) {
                    localValue.set("addresscounty", SitCommonServiceHelper.setDynamicObj(localValue, overseasPerson, "addresscounty", "bd_admindivision"));
                }

                // Text fields are written only when non-empty, so an empty string cannot clear a
                // stored value.
                String addressinfo = MapUtils.getString(overseasPerson, "addressinfo");
                if (StringUtils.isNotEmpty(addressinfo)) {
                    localValue.set("addressinfo", addressinfo);
                }
            }
        }

        return BaseResult.success(taxFile);
    }

    public String extraInfoEntity() {
        return "itc_overseasperson";
    }

    public Set<String> extraInfoProps() {
        return Sets.newHashSet();
    }
}
