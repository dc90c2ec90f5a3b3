/*
 * Checks TaxFileServiceHelper.initTaxDataBasicData on a task of period 202401 and unit U1, built
 * with the TaxTaskData helpers. Each file of U1 gets one tax data basic row linked to its contact,
 * and the task ends with taskstatus "0" and no lockuuid. A task whose unit has no files creates no
 * rows and still ends with taskstatus "0" and status "C".
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.StoreData.day;
import static kd.sit.itc.business.StoreData.id;
import static kd.sit.itc.business.taxtask.TaxTaskData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

class InitTaxDataBasicTest {

    private long period;
    private long unit;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        period = period("202401", "2024-01-01", "2024-01-31");
        unit = unit("U1", true);
    }

    @Test
    void initCreatesRowsOfTheFilesInScopeAndFinishesTheTask() {
        long f1 = file("F1", unit, "P1");
        long f2 = file("F2", unit, "P2");
        // F3 belongs to unit U2, so it is out of the task's scope and only two rows are expected.
        file("F3", unit("U2", true), "P3");
        // Only F1 gets a contact, audited and valid from 2023, so only the first row can link one.
        long contact = id("itc_taxcontact", "taxfile", f1, "taxpayernum", "X1", "status", "C", "bsed", day("2023-01-01"));
        long task = task(period, unit);

        TaxFileServiceHelper.initTaxDataBasicData(task);

        DynamicObject[] rows = rows("itc_taxdatabasic", "taxtask", task);
        assertEquals(2, rows.length);
        // The rows come back in F1, F2 order; the first carries F1's id as taxfileboid.
        assertEquals(f1, rows[0].getLong("taxfileboid"));
        assertEquals(contact, rows[0].getLong("taxcontact"));
        assertEquals(f2, rows[1].getLong("taxfile"));
        assertEquals(202401, rows[1].getInt("yearmonth"));
        DynamicObject taskDy = load("itc_taxtask", task);
        assertEquals("0", taskDy.getString("taskstatus"));
        assertNull(taskDy.getString("lockuuid"));
    }

    @Test
    void taskWithNothingToInitialiseGoesStraightToInitFinished() {
        // The only file is in U2, so U1's task finds nothing to create.
        file("F1", unit("U2", true), "P1");
        long task = task(period, unit);

        TaxFileServiceHelper.initTaxDataBasicData(task);

        DynamicObject taskDy = load("itc_taxtask", task);
        assertEquals("0", taskDy.getString("taskstatus"));
        assertEquals("C", taskDy.getString("status"));
        assertEquals(0, rows("itc_taxdatabasic", "taxtask", task).length);
    }
}
