/*
 * Links tax files to personal bank card records named in the caller's outer data and fills the
 * local "itc_bankcard" rows. whetherSetInfoToExtraInfo admits a tax file only when its outer entry
 * carries a non-empty "bankcard" map. extraInfos collects the "perbankcard" ids from every such
 * entry and loads those cards in one query. extraKeyFromTaxFile yields the same card id, so each
 * local row can be paired with its card. setValue then writes the card, the employee and a status
 * onto the local row.
 */
package kd.sit.itc.business.taxfile.impl.gather;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 银行卡 填入本地表
 */
public class BankcardGather extends AbstractInfoGather<Long, DynamicObject> {
    private static final Log LOGGER = LogFactory.getLog(BankcardGather.class);
    @Override
    protected boolean whetherSetInfoToExtraInfo(DynamicObject taxFile, Map<String, Object> outerInfos) {
        if (CollectionUtils.isEmpty(outerInfos)) {
            return false;
        }
        // All three levels must be present and non-empty: outerInfos, the entry under
        // bizKey(taxFile), and its "bankcard" submap; a missing level at any point yields false.
        Map<String, Object> info = MapUtils.getMap(outerInfos, bizKey(taxFile));
        if (CollectionUtils.isEmpty(info)) {
            return false;
        }
        Map<String, Object> subInfo = MapUtils.getMap(info, "bankcard");
        if (CollectionUtils.isEmpty(subInfo)) {
            return false;
        }
        return true;
    }

    @Override
    protected Map<Long, DynamicObject> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        Map<Long, DynamicObject> extraInfoMap = Maps.newHashMapWithExpectedSize(outerInfos.size());
        if (CollectionUtils.isEmpty(outerInfos)) {
            return extraInfoMap;
        }
        List<Object> perbankcardIds = Lists.newArrayListWithExpectedSize(8);
        outerInfos.forEach((key, val) -> {
            Map<String, Object> outerInfo = (val == null) ? null : (Map<String, Object>) val;
            // Entries without a "bankcard" map are skipped; otherwise extraKeyFromTaxFile runs
            // with a null tax file, which it only touches when the bankcard map is empty, a case
            // ruled out here.
            Object perbankcardId = CollectionUtils.isEmpty(MapUtils.getMap(outerInfo, "bankcard"))
                    ? null/* 无标识的情况 */ : extraKeyFromTaxFile(null, outerInfo);
            if (!Objects.isNull(perbankcardId)) {
                perbankcardIds.add(perbankcardId);
            }
        });

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsbs_perbankcard");
        DynamicObject[] query = helper.load("id,employee.empnumber,boid, employee.id,username", new QFilter[]{new QFilter("id", "in", perbankcardIds)});
        for (DynamicObject obj : query) {
            // Loaded cards are keyed by their own id, the same value extraKeyFromTaxFile returns,
            // so lookups by card id match.
            extraInfoMap.put(obj.getLong("id"), obj);
        }
        return extraInfoMap;
    }

    @Override
    protected Object extraKeyFromTaxFile(DynamicObject taxFile, Map<String, Object> outerInfo) {
        if (CollectionUtils.isEmpty(outerInfo)) {
            return taxFile.getLong("id");
        }
        Map<String, Object> bankcard = MapUtils.getMap(outerInfo, "bankcard");
        if (CollectionUtils.isEmpty(bankcard)) {
            return taxFile.getLong("id");
        }
        // With a bankcard map present the key is its "perbankcard" id; the earlier branches fall
        // back to the tax file id.
        return MapUtils.getLong(bankcard, "perbankcard");
    }

    @Override
    protected BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localValue, DynamicObject extraValue, Map<String, Object> outerInfo) {
        if (Objects.isNull(localValue) || Objects.isNull(extraValue)) {
            return BaseResult.success(taxFile);
        }
        localValue.set("perbankcard", extraValue);
        DynamicObject taxFileEmpty = (DynamicObject) localValue.get("taxfile");
        if (!Objects.isNull(taxFileEmpty)) {
            taxFileEmpty.set("employee", taxFile.get("employee"));
        }
        String status = taxFile.getString("status");
        // Only status "C" is copied from the tax file; any other or empty status becomes "A", so
        // "B" gives "A".
        if (StringUtils.isNotEmpty(status) && StringUtils.equals(status, "C")) {
            localValue.set("status", status);
        } else {
            localValue.set("status", "A");
        }
        return BaseResult.success(taxFile);
    }

    @Override
    public String extraInfoEntity() {
        return "itc_bankcard";
    }

    @Override
    public Set<String> extraInfoProps() {
        return Sets.newHashSet();
    }
}
