/*
 * Copies employee identity, certificate number, diploma and a declared credential type onto the
 * tax files themselves. Building on IitEmployeeGather, extraInfos first obtains the map of tax
 * file id to iit_employee record. It then derives each file's credential type from nationality and
 * certificate type and stores it in outerInfos under the file's bizKey. findOrCreateLocalInfo uses
 * the tax files as their own local values, keyed by tax file id, and registers that map in the
 * context, so setValue writes straight onto the tax files.
 */
package kd.sit.itc.business.taxfile.impl.gather;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 人员信息的信息收集
 */
public class EmployeeInfoVersionGather extends IitEmployeeGather {

    @Override
    public String extraInfoEntity() {
        return "itc_taxfile";
    }

    @Override
    public Set<String> extraInfoProps() {
        return Sets.newHashSet("diploma", "percre","employee");
    }

    @Override
    public int priority() {
        return 20;
    }

    @Override
    protected Map<Long, DynamicObject> findOrCreateLocalInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        Map<Long, DynamicObject> fileMap = Maps.newHashMapWithExpectedSize(taxFiles.size());
        // The map is registered before it is filled, so registration happens even when there are
        // no tax files; EmpPosOrgRelGather reads this key through getInfo.
        taxFileOpContext.addExtraInfo(extraInfoEntity(), fileMap);
        if (CollectionUtils.isEmpty(taxFiles)) {
            return fileMap;
        }

        for (DynamicObject taxFile : taxFiles) {
            fileMap.put((Long) extraKeyFromTaxFile(taxFile, null), taxFile);
        }
        return fileMap;
    }

    @Override
    protected BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localValue, DynamicObject extraValue, Map<String, Object> outerInfo) {
        if (localValue == null || extraValue == null || !StringUtils.equals(taxFile.getString("taxstatus"), "1")) {
            return BaseResult.success(taxFile);
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsbs_employee");
        // The employee reference takes the iit_employee record's own id plus its employee name and
        // number; nothing is set when that id is null.
        if (null != extraValue.get("id")) {
            DynamicObject employee = serviceHelper.generateEmptyDynamicObject("hsbs_employee");
            employee.set("id", extraValue.getLong("id"));
            employee.set("name", extraValue.getString("employee.name"));
            employee.set("empnumber", extraValue.getString("employee.empnumber"));
            localValue.set("employee", employee);
        }

        //个税档案中赋值证件号码
        if (null != extraValue.get("percrenumber")) {
            localValue.set("percrenumber", extraValue.get("percrenumber"));
        }

        //个税档案中赋值学位
        if (null != extraValue.get("diploma")) {
            localValue.set("diploma", extraValue.get("diploma"));
        }

        // Reads the "taxcrdlType" entry placed per tax file by getCredentialsTypeByEmployeeInfo; a
        // null type, as for a file without an iit_employee record, leaves the field untouched.
        if(null != outerInfo && null != outerInfo.get("taxcrdlType")){
            localValue.set("taxcrdltype", outerInfo.get("taxcrdlType"));
        }
        return BaseResult.success(taxFile);
    }

    @Override
    protected Map<Long, DynamicObject> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        // super.extraInfos builds or reuses the iit_employee map and registers it in the context;
        // the following call reads it back from there to derive credential types.
        Map<Long, DynamicObject> map = super.extraInfos(taxFiles, taxFileOpContext, outerInfos);

        //根据个税人员信息获取申报证件类型
        getCredentialsTypeByEmployeeInfo(taxFiles, taxFileOpContext.getInfo("iit_employee"), outerInfos);
        return map;
    }

    /**
     * 根据个税人员信息获取申报证件类型，按档案放入外部信息
     */
    private void getCredentialsTypeByEmployeeInfo(List<DynamicObject> taxFiles, Map<Long, DynamicObject> info, Map<String, Object> outerInfos) {
        if (CollectionUtils.isEmpty(taxFiles) || null == info || null == outerInfos) {
            return;
        }
        Map<Long, List<DynamicObject>> credentialsTypes = getCredentialsTypes();
        for (DynamicObject taxFile : taxFiles) {
            // iit_employee records are keyed by tax file id, so a missing record gives a null
            // credential type, which is still stored.
            DynamicObject iitEmployeeDy = info.get(taxFile.getLong("id"));
            DynamicObject credentialsTypeByEmployeeInfo = getCredentialsTypeByEmployeeInfo(iitEmployeeDy, credentialsTypes);
            Map<String, DynamicObject> tempMap = new HashMap<>(2);
            tempMap.put("taxcrdlType", credentialsTypeByEmployeeInfo);
            // put replaces any map already held under this bizKey, such as one carrying a
            // "bankcard" entry.
            outerInfos.put(bizKey(taxFile), tempMap);
        }
    }

    /**
     * 根据人员的国籍和证件类型获取申报证件类型
     */
    private DynamicObject getCredentialsTypeByEmployeeInfo(DynamicObject iitEmployeeDy, Map<Long, List<DynamicObject>> taxCredentialTypesMap ) {
        if (taxCredentialTypesMap == null || null == iitEmployeeDy) {
            return null;
        }
        long nationality = iitEmployeeDy.getLong("nationality.id");//获取国籍
        //获取国籍和证件类型获取申报证件类型
        long credentialsTypeId = iitEmployeeDy.getLong("percre.credentialstype.id");
        // Both ids are read as longs and passed with the grouped credential types to
        // getCredentialsType, whose return value is the result.
        return TaxFileServiceHelper.getCredentialsType(taxCredentialTypesMap, credentialsTypeId, nationality);
    }

    /**
     * 获取启用的申报证件类型，按证件类型分组
     * @return
     */
    private Map<Long, List<DynamicObject>> getCredentialsTypes() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcrdltype");
        QFilter countryFilter = new QFilter("apprelatecountry", "in", new Long[]{1000001L});
        countryFilter.and("enable", "=", YesOrNoEnum.YES.getCode());
        // Only enabled credential types linked to the single country id in the filter are loaded,
        // in one query per call of extraInfos.
        DynamicObject[] credentialsTypes = serviceHelper.load("id, nationality.id, nationalitytype, credentialstype.id", new QFilter[]{countryFilter});
        return Arrays.stream(credentialsTypes).collect(Collectors.groupingBy(dy -> dy.getLong("credentialstype.id")));
    }


}
