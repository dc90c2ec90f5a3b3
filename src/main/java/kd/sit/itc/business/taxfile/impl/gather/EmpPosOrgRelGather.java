/*
 * Attaches each tax file's current employment position record and its assignment to the tax file
 * data. extraInfos gathers employee ids from the tax files, loads the latest position records for
 * them and keeps one per employee, keyed by employee id. extraKeyFromTaxFile yields the same
 * employee id, so each tax file finds its record. findOrCreateLocalInfo builds no rows of its own
 * but reuses the "itc_taxfile" map held in the operation context, and shouldSkip turns the whole
 * gather off for action way "2".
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
import kd.sit.sitbp.business.hrperson.EmployeeHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任职记录的信息收集
 */
public class EmpPosOrgRelGather extends AbstractInfoGather<Object, DynamicObject> {

    @Override
    public int priority() {
        // Returns 10, lower than the 20 used by the other gatherers here.
        return 10;
    }

    @Override
    public String extraInfoEntity() {
        return "itc_taxfile";
    }

    @Override
    public Set<String> extraInfoProps() {
        return Sets.newHashSet("empposorgrel");
    }

    @Override
    protected Map<Long, DynamicObject> findOrCreateLocalInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        if (CollectionUtils.isEmpty(taxFiles)) {
            return null;
        }
        String extraKey = extraInfoEntity();
        // Reads the map held under "itc_taxfile", the key under which EmployeeInfoVersionGather
        // adds its map of tax files by id; when none is present an empty map is returned instead
        // of null.
        Map<Long, DynamicObject> info = taxFileOpContext.getInfo(extraKey);
        if (info == null) {
            info = new HashMap<>(0);
        }
        return info;
    }

    @Override
    protected Map<Object, DynamicObject> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        Map<Object, DynamicObject> extraInfoMap = Maps.newHashMapWithExpectedSize(taxFiles.size());
        // The cast to Long relies on extraKeyFromTaxFile yielding the employee id as a Long,
        // whether employee is an object or a raw value.
        List<Long> employeeIds = taxFiles.stream().map(obj -> (Long) extraKeyFromTaxFile(obj, null)).collect(Collectors.toList());
        // 根据个税档案查出任职经历
        if (CollectionUtils.isEmpty(employeeIds)) {
            return extraInfoMap;
        }
        String selectFields = "id,employee,assignment,startdate,createtime,iscurrentdata";
        QFilter filter = new QFilter("employee.id", "in", employeeIds);
        QFilter empposLatestRecordFilter = EmployeeHelper.getEmpposLatestRecordFilter();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsbs_empposorgrel");
        // Sorted by employee and then by start date descending, so each employee's newest start
        // date comes first in its group.
        DynamicObject[] query = serviceHelper.load(selectFields, new QFilter[]{filter, empposLatestRecordFilter}, " employee,startdate desc");
        if (query == null || query.length <= 0) {
            return extraInfoMap;
        }
        Map<Long, List<DynamicObject>> personExperiencesMap = Arrays.stream(query).collect(Collectors.groupingBy(personExperience -> personExperience.getLong("employee.id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : personExperiencesMap.entrySet()) {
            // getLastEmpPosorgrel reduces an employee's records to one, which becomes the value
            // for that employee id.
            DynamicObject empposorgrelDy = TaxFileServiceHelper.getLastEmpPosorgrel(entry.getValue());
            extraInfoMap.put(entry.getKey(), empposorgrelDy);
        }
        return extraInfoMap;
    }

    @Override
    protected Object extraKeyFromTaxFile(DynamicObject taxFile, Map<String, Object> outerInfo) {
        Object employee = taxFile.get("employee");
        if (employee instanceof DynamicObject) {
            return ((DynamicObject) employee).get("id");
        }
        return employee;
    }

    @Override
    protected BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localValue, DynamicObject extraValue, Map<String, Object> outerInfo) {
        // Only tax files with taxstatus "1" and both values present are written; everything else
        // passes through unchanged.
        if (localValue == null || extraValue == null || !StringUtils.equals(taxFile.getString("taxstatus"), "1")) {
            return BaseResult.success(taxFile);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsbs_empposorgrel");
        // A fresh empty object carrying only the id serves as a reference to the loaded position
        // record.
        DynamicObject empPosorgRel = serviceHelper.generateEmptyDynamicObject();
        empPosorgRel.set("id", extraValue.getLong("id"));
        localValue.set("empposorgrel", empPosorgRel);

        // 赋值任职经历
        if (null != extraValue) {
            serviceHelper = new HRBaseServiceHelper("hsbs_assignment");
            DynamicObject assignment = serviceHelper.generateEmptyDynamicObject();
            // The assignment reference uses the loaded record's "assignment.id", which is why
            // "assignment" is among the select fields.
            assignment.set("id", extraValue.get("assignment.id"));
            localValue.set("assignment", assignment);
        }
        return BaseResult.success(taxFile);
    }

    @Override
    public boolean shouldSkip(TaxFileOpContext taxFileOpContext) {
        // For example, actionWay "2" skips, while null, empty or "1" lets the gather run.
        String actionWay = taxFileOpContext.getOptionPara("actionWay");
        // 操作方式为 2 时跳过，不填充任职记录
        if (!StringUtils.isEmpty(actionWay)
                && StringUtils.equals(actionWay, "2")) {
            return true;
        }
        return false;
    }
}
