/*
 * Tests how UpdateTaxDataBasicTask and UpdateAssignTaxDataBasicTask bring a task's personnel rows
 * in line with a scope map from file boid to the file version in scope. setUp builds a unit, two
 * files and a task, creates their rows, then puts a new version of F0 in scope and leaves F1 out.
 * The update helpers hand the existing row ids and any new file ids to the task and run it through
 * MultiThreadTaskExecutor on the prepare and data handling pools, asserting success each time. The
 * tests check row versions and statuses, the task status, the page cache total and leftover mutex
 * rows.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static kd.sit.itc.business.StoreData.id;
import static kd.sit.itc.business.StoreData.row;
import static kd.sit.itc.business.taxtask.TaxTaskData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.StandInBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

class UpdateTaxDataBasicTaskTest {

    private long unit;
    private long task;
    private long[] files;
    /**
     * File boid to in-scope version id; files absent from it, such as F1, are expected to have
     * their rows abandoned with status E.
     */
    private final Map<Long, Long> scope = new HashMap<>();

    /** A task initialised with rows of F0 and F1; then F0 gets a version with another key field. */
    @BeforeEach
    void setUp() {
        DataStore.clear();
        unit = unit("U1", true);
        files = new long[]{file("F0", unit, "P0"), file("F1", unit, "P1")};
        task = task(period("202401", "2024-01-01", "2024-01-31"), unit);
        // Rows are created before F0's new version exists, so F0's row still references the old
        // version.
        TaxFileServiceHelper.initTaxDataBasicData(task);
        // Only F0 is in scope at first, mapped to a version whose key field is Q0 instead of P0.
        scope.put(files[0], version(files[0], "Q0"));
    }

    private StandInBillView update(List<Long> newFileIds) {
        return update(new StandInBillView("pg-" + task, "itc_taxtask", load("itc_taxtask", task)), newFileIds);
    }

    private StandInBillView update(StandInBillView view, List<Long> newFileIds) {
        UpdateTaxDataBasicTask updateTask = new UpdateTaxDataBasicTask(view, taxTask(), scope);
        updateTask.addData("existedTaxDataBasicList", 1, basicIds());
        updateTask.addData("newTaxFileIdMap", 500, newFileIds);
        MultiThreadTaskExecutor.execute(updateTask, false, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
        // Checked inside the helper, so every update in these tests must succeed.
        assertTrue(updateTask.getFinalResult().isSuccess());
        return view;
    }

    private TaxTaskEntity taxTask() {
        return TaxTaskServiceHelper.loadTaxTaskEntity(task).getData();
    }

    private List<Long> basicIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows("itc_taxdatabasic", "taxtask", task)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private DynamicObject basicOf(long fileBoid) {
        // Asserts exactly one row per file boid, so a duplicate row added by the update would fail
        // here.
        DynamicObject[] found = rows("itc_taxdatabasic", "taxfileboid", fileBoid);
        assertEquals(1, found.length);
        return found[0];
    }

    @Test
    void updateMovesRowsToNewVersionsAbandonsLeftOnesAndAddsNewFiles() {
        long added = file("F2", unit, "P2");
        // A new file is in scope as its own version.
        scope.put(added, added);

        StandInBillView view = update(Arrays.asList(added));

        // F0's row is moved to the in-scope version with changetype "1", F1's row is abandoned,
        // and the added file gets a new row in status C.
        assertEquals(scope.get(files[0]), basicOf(files[0]).getLong("taxfile"));
        assertEquals("1", basicOf(files[0]).getString("changetype"));
        assertEquals("E", basicOf(files[1]).getString("status"));
        assertEquals("C", basicOf(added).getString("status"));
        // Three rows in total: F0, F1 and F2.
        assertEquals("3", view.getPageCache().get("totalNum"));
        assertEquals("0", load("itc_taxtask", task).getString("taskstatus"));
        // The update leaves no mutex rows for the task.
        assertEquals(0, rows("sitbs_taxcalmutex", "taxtask", task).length);
    }

    @Test
    void updateWithoutViewMarksTheTaskInitialised() {
        DynamicObject taskRow = load("itc_taxtask", task);
        // Status "9" is set first so that reading "0" afterwards shows the update wrote it even
        // without a view.
        taskRow.set("taskstatus", "9");
        new HRBaseServiceHelper("itc_taxtask").updateOne(taskRow);
        long added = file("F2", unit, "P2");
        scope.put(added, added);

        update(null, Arrays.asList(added));

        assertEquals("C", basicOf(added).getString("status"));
        assertEquals("0", load("itc_taxtask", task).getString("taskstatus"));
    }

    @Test
    void fileLockedByAnotherBatchIsSkippedAndNoMutexRowsAreLeft() {
        long added = file("F2", unit, "P2");
        long locked = file("F3", unit, "P3");
        // A mutex row of another batch already locks F3 for this task.
        id("sitbs_taxcalmutex", "taxfile", locked, "taxtask", task, "operatekey", "other", "lockbatchkey", "other_0");

        update(Arrays.asList(added, locked));

        assertEquals(added, basicOf(added).getLong("taxfile"));
        // The locked file gets no row, and the only mutex row left is the other batch's, so this
        // run released its own locks and left the foreign one.
        assertEquals(0, rows("itc_taxdatabasic", "taxfileboid", locked).length);
        DynamicObject[] mutex = rows("sitbs_taxcalmutex", "taxtask", task);
        assertEquals(1, mutex.length);
        assertEquals("other_0", mutex[0].getString("lockbatchkey"));
    }

    @Test
    void syncExecuteUpdatesAbandonsAndMarksReferredRows() {
        long referred = file("F2", unit, "P2");
        row("itc_taxdatabasic", "taxtask", task, "taxfile", referred, "taxfileboid", referred,
                "srcrefnum", "1", "declarestatus", "1", "changetype", "0", "status", "C");
        scope.put(referred, version(referred, "Q2"));

        // Runs synchronously without a view, on a copy of the existing row ids.
        new UpdateAssignTaxDataBasicTask(null, taxTask(), scope).syncExecute(new ArrayList<>(basicIds()));

        assertEquals(scope.get(files[0]), basicOf(files[0]).getLong("taxfile"));
        assertEquals("E", basicOf(files[1]).getString("status"));
        DynamicObject referredRow = basicOf(referred);
        // The referenced row keeps its old file instead of moving to version Q2, yet is marked
        // changed and is expected to be reset to undeclared.
        assertEquals(referred, referredRow.getLong("taxfile"));
        assertEquals("1", referredRow.getString("changetype"));
        assertEquals("0", referredRow.getString("declarestatus"));
    }
}
