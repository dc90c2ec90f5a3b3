package kd.sit.itc.business.taxfile;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Data of the Iss3 tests, put into the store. */
public final class Iss3Data {

    private Iss3Data() {
    }

    public static Date d(String day) {
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    public static DynamicObject row(String entity, long id, Object... kv) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("id", id);
        m(kv).forEach(row::set);
        helper.saveOne(row);
        return row;
    }

    /**
     * Employees 11, 12, 13; audited tax file 1000 of 11 (versions 1001: 2025-01-01..05-31 and 1002: from 2025-06-01),
     * 2000 of 12 (version 2001: 2025), 3000 of 12 in tax unit 22 (from 2026-01-01); overseas person versions
     * 5001 "Old" and 5002 "New" of file 1000, split like its versions.
     */
    public static void files() {
        DataStore.clear();
        row("hbss_credentialstype", 1010, "number", "1010");
        for (long emp = 11; emp <= 13; emp++) {
            row("hsbs_employee", emp, "number", "E" + emp, "name", "Emp" + emp);
            row("hrpi_employee", emp, "number", "E" + emp);
            row("iit_employee", emp, "name", "Person" + emp, "percrenumber", "ID" + emp, "credentialstype", 1010L);
        }
        file(1000, 1000, "TF-11", 11, 21, "2025-06-01", null);
        file(1001, 1000, "TF-11", 11, 21, "2025-01-01", "2025-05-31");
        file(1002, 1000, "TF-11b", 11, 21, "2025-06-01", null);
        file(2000, 2000, "TF-12", 12, 21, "2025-01-01", "2025-12-31");
        file(2001, 2000, "TF-12", 12, 21, "2025-01-01", "2025-12-31");
        file(3000, 3000, "TF-12n", 12, 22, "2026-01-01", null);
        row("itc_overseasperson", 5001, "taxfile", 1000L, "boid", 5000L, "chinesename", "Old", "status", "C",
            "bsed", d("2025-01-01"), "bsled", d("2025-05-31"));
        row("itc_overseasperson", 5002, "taxfile", 1000L, "boid", 5000L, "chinesename", "New", "status", "C",
            "bsed", d("2025-06-01"));
    }

    private static void file(long id, long boId, String number, long emp, long unit, String bsed, String bsled) {
        row("itc_taxfile", id, "boid", boId, "iscurrentversion", id == boId, "number", number, "employee", emp,
            "employeevid", emp, "taxunit", unit, "taxregion", 31L, "org", 41L, "status", "C", "datastatus", "1",
            "taxstatus", "1", "bsed", d(bsed), "bsled", bsled == null ? null : d(bsled));
    }
}
