/*
 * Fills a tax file's special-info record only from caller data under "specialinfo"; extraInfos
 * loads nothing and setValue ignores extraValue. whetherSetInfoToExtraInfo selects tax files whose
 * outer entry, found by bizKey, has a non-empty "specialinfo" map. setValue copies bsed and status
 * from the tax file, then writes each non-empty special flag and number.
 */
package kd.sit.itc.business.taxfile.impl.gather;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;

import org.apache.commons.collections.MapUtils;

public class SpecialInfoGather extends AbstractInfoGather<Object, Map<String, Object>> {
    public SpecialInfoGather() {
    }

    /**
     * Returns false at the first empty level: no outer map, no entry for this bizKey, or an empty
     * "specialinfo" map.
     */
    protected boolean whetherSetInfoToExtraInfo(DynamicObject taxFile, Map<String, Object> outerInfos) {
        if (CollectionUtils.isEmpty(outerInfos)) {
            return false;
        } else {
            Map<String, Object> info = MapUtils.getMap(outerInfos, this.bizKey(taxFile));
            if (CollectionUtils.isEmpty(info)) {
                return false;
            } else {
                Map<String, Object> subInfo = MapUtils.getMap(info, "specialinfo");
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
        // A null local record skips every write but still returns success.
        if (!Objects.isNull(localValue)) {
            // bsed is filled only when the record has none, so an existing value stays.
            if (localValue.get("bsed") == null) {
                localValue.set("bsed", taxFile.get("bsed"));
            }

            // A non-empty tax file status is copied; an empty or null one falls back to "A".
            String status = taxFile.getString("status");
            if (StringUtils.isNotEmpty(status)) {
                localValue.set("status", status);
            } else {
                localValue.set("status", "A");
            }

            // The "specialinfo" map is looked up again for each field, straight from outerInfo
            // without a bizKey lookup. All values are read as strings and written only when
            // non-empty, so a missing key never clears a stored flag or number.
            if (!CollectionUtils.isEmpty(MapUtils.getMap(outerInfo, "specialinfo"))) {
                String disability = MapUtils.getString(MapUtils.getMap(outerInfo, "specialinfo"), "disability");
                if (StringUtils.isNotEmpty(disability)) {
                    localValue.set("disability", disability);
                }

                String martyrsfamily = MapUtils.getString(MapUtils.getMap(outerInfo, "specialinfo"), "martyrsfamily");
                if (StringUtils.isNotEmpty(martyrsfamily)) {
                    localValue.set("martyrsfamily", martyrsfamily);
                }

                String oldandloney = MapUtils.getString(MapUtils.getMap(outerInfo, "specialinfo"), "oldandloney");
                if (StringUtils.isNotEmpty(oldandloney)) {
                    localValue.set("oldandloney", oldandloney);
                }

                String disabilitynum = MapUtils.getString(MapUtils.getMap(outerInfo, "specialinfo"), "disabilitynum");
                if (StringUtils.isNotEmpty(disabilitynum)) {
                    localValue.set("disabilitynum", disabilitynum);
                }

                String martyrsfamilynum = MapUtils.getString(MapUtils.getMap(outerInfo, "specialinfo"), "martyrsfamilynum");
                if (StringUtils.isNotEmpty(martyrsfamilynum)) {
                    localValue.set("martyrsfamilynum", martyrsfamilynum);
                }
            }
        }

        return BaseResult.success(taxFile);
    }

    public String extraInfoEntity() {
        return "itc_specialinfo";
    }

    public Set<String> extraInfoProps() {
        return Sets.newHashSet();
    }
}
