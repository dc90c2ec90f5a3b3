/*
 * Fills an empty taxpayer number on "itc_taxcontact" rows from the employee's certificate number
 * held in the personal tax employee service. extraInfos builds, or reuses from the operation
 * context, a map from tax file id to the "iit_employee" record. extraKeyFromTaxFile returns the
 * tax file id to match it, and setValue then copies the number.
 */
package kd.sit.itc.business.taxfile.impl.gather;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * 纳税人识别号的信息收集
 */
public class IitEmployeeGather extends AbstractInfoGather<Long, DynamicObject> {

    private static final Log LOGGER = LogFactory.getLog(IitEmployeeGather.class);

    @Override
    public int priority() {
        return 20;
    }

    @Override
    public String extraInfoEntity() {
        return "itc_taxcontact";
    }

    @Override
    public Set<String> extraInfoProps() {
        return Sets.newHashSet("taxpayernum");
    }

    @Override
    protected Map<Long, DynamicObject> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        String entityName = "iit_employee";
        Map<Long, DynamicObject> taxEmployeeToFileMap = taxFileOpContext.getInfo(entityName);
        // A non-empty map already in the context is returned as is, so the remote call is skipped
        // whenever the context holds entries.
        if (CollectionUtils.isEmpty(taxEmployeeToFileMap)) {
            taxEmployeeToFileMap = Maps.newHashMapWithExpectedSize(taxFiles.size());

            List<Long> personIds = Lists.newArrayListWithCapacity(taxFiles.size());
            taxFiles.forEach(obj -> personIds.add(obj.getLong("employee.id")));
            List<DynamicObject> personList = (List)(SITMServiceUtils.invokeSITService("iit", "IitEmployeeService", "findByIdList", new Object[]{personIds, null}));
            Map<Long, DynamicObject> taxEmployeeMap = Maps.newHashMapWithExpectedSize(personList.size());
            // Returned records are indexed by their own id; a duplicate id keeps the last record.
            personList.forEach(obj -> {
                taxEmployeeMap.put(obj.getLong("id"), obj);
            });

            // Each tax file is matched by its employee.id against the record ids, so tax file 10
            // with employee 500 maps 10 to record 500; unmatched files get no entry.
            for (DynamicObject taxFile : taxFiles) {
                long personId = taxFile.getLong("employee.id");
                DynamicObject dynamicObject = taxEmployeeMap.get(personId);
                if (dynamicObject != null) {
                    taxEmployeeToFileMap.put(taxFile.getLong("id"), dynamicObject);
                }
            }
            // Registering the map lets EmployeeInfoVersionGather read it back under
            // "iit_employee".
            taxFileOpContext.addExtraInfo(entityName, taxEmployeeToFileMap);
        }
        LOGGER.info("by dev extraInfos : entityName {}, size = {}", entityName, taxEmployeeToFileMap.size());
        return taxEmployeeToFileMap;
    }

    @Override
    protected Object extraKeyFromTaxFile(DynamicObject taxFile, Map<String, Object> outerInfo) {
        return taxFile.getLong("id");
    }

    @Override
    protected BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localInfo, DynamicObject extraValue, Map<String, Object> outerInfo) {
        if (localInfo == null || extraValue == null || !StringUtils.equals(taxFile.getString("taxstatus"), "1")) {
            return BaseResult.success(taxFile);
        }
        // 如果纳税人识别号为空，用证件号码给本地表赋值
        if (org.apache.commons.lang3.StringUtils.isEmpty(localInfo.getString("taxpayernum"))) {
            // Reached only when the current taxpayer number is empty and taxstatus is "1"; an
            // existing number is kept.
            localInfo.set("taxpayernum", extraValue.get("percrenumber"));
        }
        return BaseResult.success(taxFile);
    }
}
