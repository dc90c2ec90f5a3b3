// Stand-in for the sitbp person info service: the tax person (iit_employee row whose id is the tax file's employee id) of tax files.
package kd.sit.sitbp.business.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;

public abstract class PersonInfoServiceImpl extends TaxFileInfoServiceImpl {

    protected PersonInfoServiceImpl(Set<String> keyProperties, Map<String, String> fieldNameMap) {
        super(keyProperties, fieldNameMap);
    }

    @Override
    public String entityNumber() {
        return "iit_employee";
    }

    @Override
    public void gatherInfoOf(Map<Long, Map<String, Object>> data, Map<Long, List<DynamicObject>> filesByBo,
                             Map<String, String> props, TaxPeriodEntity taxPeriod, boolean useBoId) {
        Set<Long> employeeIds = new HashSet<>();
        filesByBo.values().forEach(files -> files.forEach(file -> employeeIds.add(employeeIdOf(file))));
        Map<Long, DynamicObject> persons = new HashMap<>(employeeIds.size());
        if (!employeeIds.isEmpty()) {
            Set<String> select = new LinkedHashSet<>(props.values());
            select.add("id");
            for (DynamicObject person : new HRBaseServiceHelper(entityNumber()).query(String.join(",", select),
                    new QFilter[]{new QFilter("id", "in", employeeIds)})) {
                persons.put(person.getLong("id"), person);
            }
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : filesByBo.entrySet()) {
            for (DynamicObject file : entry.getValue()) {
                fill(data.get(useBoId ? entry.getKey() : file.getLong("id")), persons.get(employeeIdOf(file)), props);
            }
        }
    }

    @Override
    public Map<String, Object> loadKeyInfo(DynamicObject taxFile, Object relateId, boolean byVid, int editStatus) {
        Object employeeId = relateId != null ? relateId : employeeIdOf(taxFile);
        return keyInfoOf(new HRBaseServiceHelper(entityNumber()).loadOne(employeeId));
    }

    /** The tax file's employee id; read from the store when the row was queried without it. */
    private static long employeeIdOf(DynamicObject file) {
        long employeeId = file.getLong("employee.id");
        if (employeeId == 0L && file.getLong("id") != 0L) {
            DynamicObject stored = new HRBaseServiceHelper("itc_taxfile").queryOne("employee", file.getLong("id"));
            employeeId = stored == null ? 0L : stored.getLong("employee.id");
        }
        return employeeId;
    }
}
