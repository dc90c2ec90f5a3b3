/*
 * Fills a tax file's contact record from two sources: employee contact rows loaded in bulk from
 * hsbs_percontact, and an optional "taxcontact" map from the caller. extraInfos gathers the
 * employee id of every tax file through extraKeyFromTaxFile, loads phone and peremail for all of
 * them in one query, and keys each row by employee id. setValue fills phone and email from the
 * loaded row only where the record has none. Non-empty outer taxcontact values then overwrite
 * these, along with status, taxpayer number and residence fields.
 */
package kd.sit.itc.business.taxfile.impl.gather;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITFormatUtils;

import org.apache.commons.collections.MapUtils;

public class PerContactGather extends AbstractInfoGather<Object, Map<String, Object>> {
    public PerContactGather() {
    }

    public int priority() {
        return 10;
    }

    public String extraInfoEntity() {
        return "itc_taxcontact";
    }

    /**
     * Names the two contact properties this gather may fill from loaded data.
     */
    public Set<String> extraInfoProps() {
        return Sets.newHashSet("phone", "email");
    }

    protected Map<Object, Map<String, Object>> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        Map<Object, Map<String, Object>> extraInfoMap = Maps.newHashMapWithExpectedSize(taxFiles.size());
        // Passing null for outerInfo works because extraKeyFromTaxFile ignores it; each key read
        // from the employee field is cast to Long for the IN filter.
        List<Long> pemployeeIds = taxFiles.stream().map((obj) -> {
            return (Long)this.extraKeyFromTaxFile(obj, null);
        }).collect(Collectors.toList());
        // No tax files means no ids, so the query is skipped and an empty map returned.
        if (CollectionUtils.isEmpty(pemployeeIds)) {
            return extraInfoMap;
        } else {
            String attachEntityName = "hsbs_percontact";
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(attachEntityName);
            String selectFields = "employee,phone,peremail";
            // One load covers all employees rather than a query per tax file.
            QFilter filter = new QFilter("employee", "in", pemployeeIds);
            DynamicObject[] query = serviceHelper.load(selectFields, new QFilter[]{filter}, null);
            if (null != query && query.length > 0) {
                int length = query.length;

                // Rows are keyed by employee.id; if two rows share an employee, the later one in
                // load order replaces the earlier one in the map.
                for(int i = 0; i < length; ++i) {
                    DynamicObject dynamicObject = query[i];
                    HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(3);
                    map.put("employee", dynamicObject.get("employee"));
                    map.put("phone", dynamicObject.get("phone"));
                    // The email is kept under "peremail", the key setValue reads, not under
                    // "email".
                    map.put("peremail", dynamicObject.get("peremail"));
                    extraInfoMap.put(dynamicObject.getLong("employee.id"), map);
                }

                return extraInfoMap;
            } else {
                return extraInfoMap;
            }
        }
    }

    protected Object extraKeyFromTaxFile(DynamicObject taxFile, Map<String, Object> outerInfo) {
        // The employee field may hold a loaded reference or a bare id; both yield the id, so keys
        // line up with the employee.id keys built in extraInfos.
        Object employee = taxFile.get("employee");
        return employee instanceof DynamicObject ? ((DynamicObject)employee).get("id") : employee;
    }

    protected BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localValue, Map<String, Object> extraValue, Map<String, Object> outerInfo) {
        Map<String, Object> taxContact = MapUtils.getMap(outerInfo, "taxcontact");
        // Nothing is written without a local record; it is filled when the caller sent taxcontact,
        // or when a contact row was loaded and taxstatus is "1". With no loaded row, only the
        // outer taxcontact is applied.
        if (null != localValue && (null != taxContact || null != extraValue && StringUtils.equals(taxFile.getString("taxstatus"), "1"))) {
            // Loaded data only fills blanks: a phone already on the record is kept.
            if (StringUtils.isEmpty(localValue.getString("phone")) && !StringUtils.isEmpty(MapUtils.getString(extraValue, "phone"))) {
                Object phone = extraValue.get("phone");
                if (phone != null) {
                    String phoneStr = ((String)phone).trim();
                    // drop the mainland China country prefix before validating
                    if (phoneStr.startsWith("+86-")) {
                        phoneStr = phoneStr.substring(4);
                    }

                    // The number is written only if it passes SITFormatUtils.checkPhone after
                    // trimming and prefix removal; for example " +86-1234" becomes "1234" before
                    // the check, and a failing value is dropped without error.
                    if (SITFormatUtils.checkPhone(phoneStr)) {
                        localValue.set("phone", phoneStr);
                    }
                }
            }

            // Email is copied without trimming or format checks, and only into an empty field.
            if (StringUtils.isEmpty(localValue.getString("email")) && !StringUtils.isEmpty(MapUtils.getString(extraValue, "peremail"))) {
                localValue.set("email", extraValue.get("peremail"));
            }

            // Without outer taxcontact the record keeps only the blanks filled above.
            if (taxContact == null) {
                return BaseResult.success(taxFile);
            } else {
                // Only status "C" is carried over from the tax file; any other value, empty or
                // not, becomes "A", unlike the overseas and special gathers, which copy any
                // non-empty status.
                String status = taxFile.getString("status");
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(status) && org.apache.commons.lang3.StringUtils.equals(status, "C")) {
                    localValue.set("status", status);
                } else {
                    localValue.set("status", "A");
                }

                String taxpayernum = MapUtils.getString(taxContact, "taxpayernum");
                if (StringUtils.isNotEmpty(taxpayernum)) {
                    localValue.set("taxpayernum", taxpayernum);
                }

                // Outer values are applied after the loaded ones, so a non-empty outer phone or
                // email replaces whatever was just filled in.
                String phone = MapUtils.getString(taxContact, "phone");
                if (StringUtils.isNotEmpty(phone)) {
                    localValue.set("phone", phone);
                }

                String email = MapUtils.getString(taxContact, "email");
                if (StringUtils.isNotEmpty(email)) {
                    localValue.set("email", email);
                }

                // Each residence part is resolved against bd_admindivision through
                // SitCommonServiceHelper.setDynamicObj and set independently; an absent part
                // leaves the stored one untouched.
                Object regpermres = MapUtils.getObject(taxContact, "regpermres");
                if (!Objects.isNull(regpermres)) {
                    localValue.set("regpermres", SitCommonServiceHelper.setDynamicObj(localValue, taxContact, "regpermres", "bd_admindivision"));
                }

                Object regpermrescity = MapUtils.getObject(taxContact, "regpermrescity");
                if (!Objects.isNull(regpermrescity)) {
                    localValue.set("regpermrescity", SitCommonServiceHelper.setDynamicObj(localValue, taxContact, "regpermrescity", "bd_admindivision"));
                }

                Object regpermrescounty = MapUtils.getObject(taxContact, "regpermrescounty");
                if (!Objects.isNull(regpermrescounty)) {
                    localValue.set("regpermrescounty", SitCommonServiceHelper.setDynamicObj(localValue, taxContact, "regpermrescounty", "bd_admindivision"));
                }

                String regpermresinfo = MapUtils.getString(taxContact, "regpermresinfo");
                if (StringUtils.isNotEmpty(regpermresinfo)) {
                    localValue.set("regpermresinfo", regpermresinfo);
                }

                Object habitres = MapUtils.getObject(taxContact, "habitres");
                if (!Objects.isNull(habitres)) {
                    localValue.set("habitres", SitCommonServiceHelper.setDynamicObj(localValue, taxContact, "habitres", "bd_admindivision"));
                }

                Object habitrescity = MapUtils.getObject(taxContact, "habitrescity");
                if (!Objects.isNull(habitrescity)) {
                    localValue.set("habitrescity", SitCommonServiceHelper.setDynamicObj(localValue, taxContact, "habitrescity", "bd_admindivision"));
                }

                Object habitrescounty = MapUtils.getObject(taxContact, "habitrescounty");
                if (!Objects.isNull(habitrescounty)) {
                    localValue.set("habitrescounty", SitCommonServiceHelper.setDynamicObj(localValue, taxContact, "habitrescounty", "bd_admindivision"));
                }

                String habitresinfo = MapUtils.getString(taxContact, "habitresinfo");
                if (StringUtils.isNotEmpty(habitresinfo)) {
                    localValue.set("habitresinfo", habitresinfo);
                }

                return BaseResult.success(taxFile);
            }
        } else {
            return BaseResult.success(taxFile);
        }
    }
}
