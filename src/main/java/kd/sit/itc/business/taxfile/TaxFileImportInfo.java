/*
 * Lazily computes and memoizes, per instance, the current user's permission scopes for tax file
 * import: the superuser flag, permitted organizations, admin organizations, employee groups, tax
 * units and the app's country record. Each getter reads its key from one shared concurrent map and
 * calls the permission or base-data service only when that key has never been stored. Later calls
 * on the same instance therefore reuse the first answer, even an empty or null one. The
 * employee-group getter depends on the app employee-group getter, and the app number drives both
 * the app group lookup and the country lookup, so set it before the first of those calls.
 */
package kd.sit.itc.business.taxfile;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * @ClassName TaxFileImportInfo
 * @Description 报盘导入缓存类
 */
public class TaxFileImportInfo {

    public static final String KEY_ISSUPERUSER = "taxfileinfo_issuperuser";
    public static final String KEY_ORG = "taxfileinfo_org";

    public static final String KEY_ADMINORG = "taxfileinfo_adminorg";
    public static final String KEY_EMPGROUP = "taxfileinfo_empgroup";
    public static final String KEY_APPEMPGROUP = "taxfileinfo_appempgroup";
    public static final String KEY_COUNTRYID = "taxfileinfo_countryid";

    public static final String KEY_TAXUNIT = "TAXFILEINFO_TAXUNIT";

    // 缓存容器
    private final Map<String, Object> cacheInfoMap = new NullableConcurrentHashMap<>(16, true);
    public TaxFileOpContext taxFileOpContext = new TaxFileOpContext();

    /**
     * Application identifier passed to every permission query below; it has no setter, so every
     * instance queries with this value.
     */
    private String appId = "17/+CT1QBPNP";
    /**
     * Defaults to itc; changing it after the app employee groups or the country have been cached
     * does not change those cached values.
     */
    private String appNumber = "itc";

    public TaxFileOpContext getTaxFileOpContext(){
        return taxFileOpContext;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    /**
     * 返回当前用户是否超级管理员
     */
    public Boolean isSuperUser() {
        Boolean isSuperUser = (Boolean)cacheInfoMap.get(KEY_ISSUPERUSER);
        // The containsKey check stops a stored null from triggering another service call; only a
        // key that was never stored does.
        if (isSuperUser == null
                && ! cacheInfoMap.containsKey(KEY_ISSUPERUSER)){
            isSuperUser = SITPermissionServiceHelper.isSuperUser();
            cacheInfoMap.put(KEY_ISSUPERUSER, isSuperUser);
        }
        return isSuperUser;
    }

    /**
     * 返回当前用户有权限的组织范围
     */
    public Set<Long> getOrgIds() {

        Set<Long> orgSet = (Set<Long>)this.cacheInfoMap.get(KEY_ORG);
        // A cached empty set is returned as is; the lookup runs only when the key is absent.
        if (CollectionUtils.isEmpty(orgSet)
                && ! this.cacheInfoMap.containsKey(KEY_ORG)) {
            HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs(this.getAppId(), "itc_taxfile");
            // When the service returns no result, orgSet stays null and that null is cached for
            // later calls.
            if (permOrgs != null) {
                orgSet = permOrgs.getHasPermOrgs().stream().collect(Collectors.toSet());
            }
            this.cacheInfoMap.put(KEY_ORG, orgSet);
        }

        return orgSet;
    }


    public Set<Long>  getAdminOrgIds() {
        Set<Long> adminOrgSetByPermItem = (Set<Long>)this.cacheInfoMap.get(KEY_ADMINORG);
        if (CollectionUtils.isEmpty(adminOrgSetByPermItem)
                && ! this.cacheInfoMap.containsKey(KEY_ADMINORG)) {
            // Same single-lookup pattern: whatever the service returns, null included, is stored
            // and reused.
            adminOrgSetByPermItem = SITPermissionServiceHelper.getAdminOrgSetByPermItem(this.getAppId(), "itc_taxfile", "47150e89000000ac", "adminorg");
            this.cacheInfoMap.put(KEY_ADMINORG, adminOrgSetByPermItem);
        }

        return adminOrgSetByPermItem;
    }

    public Set<Long> getEmpGroupIds() {

        Set<Long> empGroupSet = (Set<Long>)this.cacheInfoMap.get(KEY_EMPGROUP);
        if (CollectionUtils.isEmpty(empGroupSet)
                && ! this.cacheInfoMap.containsKey(KEY_EMPGROUP)) {

            Set<Long> appEmpGroupIdSet = getAppEmpGroupIds();
            // With no app-level groups the permission lookup is skipped and null is cached, so
            // later calls also return null.
            if (appEmpGroupIdSet != null) {
                // 根据权限计算该用户的人员组范围
                empGroupSet = SITPermissionServiceHelper.getEmpgrpSetByPermItem(getAppId(), "itc_taxfile",
                        "47150e89000000ac");

                // A null permission result means the app groups are used unchanged; otherwise only
                // groups in both sets are kept, e.g. permitted {1,2,3} with app groups {2,3,4}
                // gives {2,3}.
                if (empGroupSet == null) {
                    empGroupSet = appEmpGroupIdSet;
                } else {
                    empGroupSet = empGroupSet.stream()
                            .filter(id -> appEmpGroupIdSet.contains(id))
                            .collect(Collectors.toSet());
                }
            }

            this.cacheInfoMap.put(KEY_EMPGROUP, empGroupSet);
        }

        return empGroupSet;
    }

    /**
     * 获取适用该税务云APP的人员组范围
     */
    public Set<Long> getAppEmpGroupIds() {
        Set<Long> appEmpGroupSet = (Set<Long>)this.cacheInfoMap.get(KEY_APPEMPGROUP);
        if (CollectionUtils.isEmpty(appEmpGroupSet)
                && ! this.cacheInfoMap.containsKey(KEY_APPEMPGROUP)) {

            List<Long> appEmpGroupIdList = SITPermissionServiceHelper.getEmpgroupByAppNumber(getAppNumber());
            // An empty or null list leaves the set null; that null is cached and makes
            // getEmpGroupIds skip its permission lookup.
            if (!CollectionUtils.isEmpty(appEmpGroupIdList)) {
                appEmpGroupSet = Sets.newHashSet(appEmpGroupIdList);
            }

            this.cacheInfoMap.put(KEY_APPEMPGROUP, appEmpGroupSet);
        }
        return appEmpGroupSet;
    }

    /**
     * 获取涉税信息管理的税务范围
     */
    public Set<Long> getTaxUnitIds() {

        Set<Long> taxUnitSet = (Set<Long>)this.cacheInfoMap.get(KEY_TAXUNIT);
        if (CollectionUtils.isEmpty(taxUnitSet)
                && ! this.cacheInfoMap.containsKey(KEY_TAXUNIT)) {

            taxUnitSet = SITPermissionServiceHelper.getTaxUnitSetByPermItem(getAppId(), "itc_taxfile",
                    "47150e89000000ac");
            this.cacheInfoMap.put(KEY_TAXUNIT, taxUnitSet);

        }

        return taxUnitSet;
    }

    public DynamicObject getCountryDyn() {
        DynamicObject countryDyn = (DynamicObject)this.cacheInfoMap.get(KEY_COUNTRYID);
        if (countryDyn == null
                && ! this.cacheInfoMap.containsKey(KEY_COUNTRYID)) {

            // The service returns the country id as a String for the current app number;
            // Long.valueOf throws if it is null or not numeric, and nothing is cached then, so the
            // next call retries.
            String countryId = (String) SITMServiceUtils.invokeSITService(
                    "sitbs", "ISITBSService",
                    "getCountryIdByServiceAppId",
                    new Object[] { getAppNumber() });

            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("bd_country");

            // A null record from queryOne is still cached, because later calls test for the key's
            // presence.
            countryDyn = baseServiceHelper.queryOne(Long.valueOf(countryId));
            this.cacheInfoMap.put(KEY_COUNTRYID, countryDyn);
        }

        return countryDyn;
    }
}
