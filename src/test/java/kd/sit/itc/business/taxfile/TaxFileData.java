/*
 * Fills the store with the rows that the tax file tests read. These are three employees in three
 * employee entities, one credential type, six tax file rows under three boids, and two overseas
 * person versions of file 1000. All ids are fixed so that tests can use them as literals.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.StoreData.day;
import static kd.sit.itc.business.StoreData.rowWithId;

import kd.bos.orm.DataStore;

/** Data of the tax file tests, put into the store. */
public final class TaxFileData {

    private TaxFileData() {
    }

    /**
     * Employees 11, 12, 13; audited tax file 1000 of 11 (versions 1001: 2025-01-01..05-31 and 1002: from 2025-06-01),
     * 2000 of 12 (version 2001: 2025), 3000 of 12 in tax unit 22 (from 2026-01-01); overseas person versions
     * 5001 "Old" and 5002 "New" of file 1000, split like its versions.
     */
    public static void files() {
        // Starts from an empty store, so callers must call files() before adding their own rows.
        DataStore.clear();
        rowWithId("hbss_credentialstype", 1010, "number", "1010");
        for (long emp = 11; emp <= 13; emp++) {
            rowWithId("hsbs_employee", emp, "number", "E" + emp, "name", "Emp" + emp);
            rowWithId("hrpi_employee", emp, "number", "E" + emp);
            // Every personal record points at credential type 1010 saved above.
            rowWithId("iit_employee", emp, "name", "Person" + emp, "percrenumber", "ID" + emp, "credentialstype", 1010L);
        }
        // Row 1000 is the current version of boid 1000 and has the same open span as version 1002.
        file(1000, 1000, "TF-11", 11, 21, "2025-06-01", null);
        file(1001, 1000, "TF-11", 11, 21, "2025-01-01", "2025-05-31");
        file(1002, 1000, "TF-11b", 11, 21, "2025-06-01", null);
        file(2000, 2000, "TF-12", 12, 21, "2025-01-01", "2025-12-31");
        // 2001 is a non-current copy of 2000 covering the same year.
        file(2001, 2000, "TF-12", 12, 21, "2025-01-01", "2025-12-31");
        // 3000 is a second file of employee 12, in tax unit 22 and starting in 2026.
        file(3000, 3000, "TF-12n", 12, 22, "2026-01-01", null);
        rowWithId("itc_overseasperson", 5001, "taxfile", 1000L, "boid", 5000L, "chinesename", "Old", "status", "C",
            "bsed", day("2025-01-01"), "bsled", day("2025-05-31"));
        rowWithId("itc_overseasperson", 5002, "taxfile", 1000L, "boid", 5000L, "chinesename", "New", "status", "C",
            "bsed", day("2025-06-01"));
    }

    private static void file(long id, long boId, String number, long emp, long unit, String bsed, String bsled) {
        // iscurrentversion is true only where id equals boId; a null bsled leaves the version
        // open-ended.
        rowWithId("itc_taxfile", id, "boid", boId, "iscurrentversion", id == boId, "number", number, "employee", emp,
            "employeevid", emp, "taxunit", unit, "taxregion", 31L, "org", 41L, "status", "C", "datastatus", "1",
            "taxstatus", "1", "bsed", day(bsed), "bsled", bsled == null ? null : day(bsled));
    }
}
