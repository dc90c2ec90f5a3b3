/*
 * Checks how TaxTaskGuideOpListenerFactory dispatches work to after-operation listeners once a
 * guide operation finishes. dispatch builds an operation record of the given optype, then runs
 * afterBatchOperation inside a required transaction. It passes the tax data as a successful batch
 * plus a map from each tax data id to its source raw rows, and returns the record so a test can
 * find the messages published under its id. The tests check stored rows after a rollback, an
 * exception when a listener's transaction registration fails, and the status message sent for
 * salary source data.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import static kd.sit.itc.business.StoreData.row;
import static kd.sit.itc.business.taxtaskguide.task.RawDataReferTest.file;
import static kd.sit.itc.business.taxtaskguide.task.RawDataReferTest.raw;
import static kd.sit.itc.business.taxtaskguide.task.RawDataReferTest.task;
import static kd.sit.itc.business.taxtaskguide.task.RawDataReferTest.taxData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.RawDataReferTest;
import kd.sit.itc.common.api.TaxTaskGuideOpListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

class ListenerTest {

    /** Registered in test resources: matches optype "unregistered", and its KDTX service does not exist. */
    public static class UnregisteredListener implements TaxTaskGuideOpListener {
        @Override
        public boolean match(DynamicObject taxTaskOpRecord) {
            // Matches on optype alone, so the afterOperation call below with optype "unregistered"
            // reaches this listener.
            return "unregistered".equals(taxTaskOpRecord.getString("optype"));
        }

        @Override
        public void registerKDTX(Param param) {
            ECGlobalSession.register("swc", "itc", "MissingService", param, "unregistered");
        }

        @Override
        public BaseResult<?> afterOperation(BatchResult<?> res, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity,
                                            TaxTaskGuideStepCaseInfo caseInfo) {
            // Returns success with no data, so any failure in the test comes from registerKDTX.
            return BaseResult.success(null);
        }
    }

    /** Runs the factory's batch dispatch for an operation of the given optype inside a transaction; returns the record. */
    static DynamicObject dispatch(String optype, Map<Long, List<DynamicObject>> srcDataMap, DynamicObject... taxData) {
        DynamicObject record = row("itc_taxtaskrecord", "optype", optype, "taxtask", RawDataReferTest.task);
        // The try-with-resources closes the handle once dispatch returns, so all listener work
        // runs inside one required transaction.
        try (TXHandle tx = TX.required()) {
            TaxTaskGuideOpListenerFactory.afterBatchOperation(new BatchResult<>(true, Arrays.asList(taxData)), srcDataMap, record,
                TaxTaskServiceHelper.loadTaxTaskEntity((Long) RawDataReferTest.task.getPkValue()).getData(), new TaxTaskGuideStepCaseInfo());
        }
        return record;
    }

    static DynamicObject load(String entity, DynamicObject row) {
        return new HRBaseServiceHelper(entity).loadOne(row.getPkValue());
    }

    @Test
    void rollbackFeedbackResetsItemValuesAndSourceReferenceCounts() {
        // Type "1" with declaration needed; item is the tax item held by the task's category.
        DynamicObject item = task("1", true);
        DynamicObject f1 = file("F1", "1");
        DynamicObject f2 = file("F2", "1");
        List<DynamicObject> raws1 = new ArrayList<>(List.of(raw(f1, "a", "30", "F", item, "100"), raw(f1, "b", "30", "F", item, "100")));
        DynamicObject raw2 = raw(f2, "c", "30", "F", item, "100");
        // Only F2's raw row is marked E, which is why F2's reference count below ends at 0 and not
        // 1.
        raw2.set("status", "E");
        for (DynamicObject raw : List.of(raws1.get(0), raws1.get(1), raw2)) {
            // itemvalue is zeroed while calvalue stays 100, so the expected 100 later can only
            // come from the rollback rewriting itemvalue.
            raw.getDynamicObjectCollection("entryentity").get(0).set("itemvalue", "0");
            new HRBaseServiceHelper("itc_taxrawdata").saveOne(raw);
        }
        DynamicObject td1 = taxData(f1, "feedbackoprecord", "60");
        DynamicObject td2 = taxData(f2, "feedbackoprecord", "60");

        // Optype 61; each tax data id maps to its own raw rows, two for F1 and one for F2.
        dispatch("61", Map.of(td1.getLong("id"), raws1, td2.getLong("id"), List.of(raw2)), td1, td2);

        for (DynamicObject row : List.of(load("itc_taxdata", td1), load("itc_taxdata", td2), load("itc_taxrawdata", raws1.get(1)))) {
            assertEquals("100", row.getDynamicObjectCollection("entryentity").get(0).getString("itemvalue"));
            // After the rollback, each checked row is expected to hold records of optype 20, 50
            // and 70 in these three fields.
            assertEquals("20/50/70", row.getString("importoprecord.optype") + "/" + row.getString("reportoprecord.optype")
                + "/" + row.getString("confirmoprecord.optype"));
        }
        // Sorted by file number, so index 0 is F1 with two live raw rows (srcrefnum 2) and index 1
        // is F2 with none (0).
        DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").query("srcrefnum", new QFilter[0], "taxfile.number");
        assertEquals("2/0", basics[0].getString("srcrefnum") + "/" + basics[1].getString("srcrefnum"));
        DynamicObject[] rawBasics = new HRBaseServiceHelper("itc_taxrawdatabasic").query("status", new QFilter[0], "rawdatakey");
        // Sorted by rawdatakey a, b and c: the two F1 groups stay C, and c, whose raw row was
        // marked E, is expected to end as E.
        assertEquals("CCE", rawBasics[0].getString("status") + rawBasics[1].getString("status") + rawBasics[2].getString("status"));
    }

    @Test
    void listenerThatFailsToRegisterFailsTheOperation() {
        task("1", true);
        DynamicObject record = row("itc_taxtaskrecord", "optype", "unregistered", "taxtask", RawDataReferTest.task);

        // The operation is expected to fail as a whole with IllegalStateException when the
        // listener's registration fails, and the empty batch keeps anything else from failing
        // first.
        assertThrows(IllegalStateException.class, () -> TaxTaskGuideOpListenerFactory.afterOperation(new BatchResult<>(true, new ArrayList<>()),
            record, TaxTaskServiceHelper.loadTaxTaskEntity((Long) RawDataReferTest.task.getPkValue()).getData(), new TaxTaskGuideStepCaseInfo(), "unregistered"));
    }

    @Test
    void salaryDataListenerPublishesStatusOfSourceDataNotYetAudited() {
        DynamicObject item = task("2", false);
        DynamicObject f1 = file("F1", "1");
        DynamicObject payTask = row("hsas_calpayrolltask", "number", "P1");
        // Three groups of payroll task P1: k1 and k2 both in status C but with srcstatus 1 and 2,
        // and k3 in status D with no srcstatus.
        List<DynamicObject> raws = List.of(raw(f1, "k1", "30", "C", item, "1", "rawtype", "hsas", "rawcaltask", payTask, "srcstatus", "1"),
            raw(f1, "k2", "30", "C", item, "1", "rawtype", "hsas", "rawcaltask", payTask, "srcstatus", "2"),
            raw(f1, "k3", "30", "D", item, "1", "rawtype", "hsas", "rawcaltask", payTask));
        DynamicObject td = taxData(f1, "lockoprecord", "30");

        DynamicObject record = dispatch("30", Map.of(td.getLong("id"), raws), td);

        // Keeps only messages on the salary source topic whose operate key is this record's id, so
        // messages published by other dispatches are ignored.
        List<Object> messages = HRProducerServiceHelper.getPublished().stream()
            .filter(p -> p.topic().equals("itc_tax_task_srcdata_chang_hsas") && record.getString("id").equals(((Map<?, ?>) p.message()).get("__operateKey__")))
            .map(HRProducerServiceHelper.Published::message).toList();
        assertEquals(1, messages.size());
        Map<?, ?> message = (Map<?, ?>) messages.get(0);
        // A TreeMap sorts the status keys for a stable string; k2, with srcstatus 2, is expected
        // to be absent.
        assertEquals("{C=[k1], D=[k3]}", String.valueOf(new java.util.TreeMap<>((Map<?, ?>) message.get("P1"))));
        assertEquals("30", message.get("operateType"));
    }
}
