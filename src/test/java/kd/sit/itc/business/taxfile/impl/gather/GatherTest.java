/*
 * Tests TaxFileServiceHelper.gatherExtraInfo, which runs the registered TaxFileInfoGather
 * implementations over tax files, fills fields on the files, and stores sub-entity rows in the
 * context's info maps keyed by file id. setUp seeds two employees with a credential, contact and
 * current employment relation each. The file helper adds an audited file per employee in region
 * 1000001 and unit 7. Outer data arrives as a JSON option keyed by employee id, region and unit
 * joined by underscores. A file failed by FailingGather leaves the success list and skips later
 * gatherers.
 */
package kd.sit.itc.business.taxfile.impl.gather;

import static kd.sit.itc.business.StoreData.id;
import static kd.sit.itc.business.StoreData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.business.taxfile.api.TaxFileInfoGather;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public class GatherTest {

    /** Registered in test resources: fails the files named by option "failFile", runs between priorities 10 and 20. */
    public static class FailingGather implements TaxFileInfoGather {
        /**
         * The batch stays successful overall while the bill whose number equals option failFile
         * gets code 2. Because shouldSkip skips this gatherer when the option is null, the equals
         * call never runs on null.
         */
        @Override
        public BatchResult<DynamicObject> gather(List<DynamicObject> bills, TaxFileOpContext ctx) {
            BatchResult<DynamicObject> result = new BatchResult<>(true, new ArrayList<>());
            bills.forEach(bill -> result.addBaseResult(ctx.getOptionPara("failFile").equals(bill.getString("number"))
                    ? new BaseResult<>(false, 2, "no data of " + bill.getString("number"), bill) : BaseResult.success(bill)));
            return result;
        }

        @Override
        public String extraInfoEntity() {
            return "itc_taxfile";
        }

        @Override
        public Set<String> extraInfoProps() {
            return Set.of();
        }

        @Override
        public int priority() {
            // 15 runs this gatherer before the one that fills percrenumber, which is why the
            // failed F2 ends without that field.
            return 15;
        }

        @Override
        public boolean shouldSkip(TaxFileOpContext ctx) {
            return ctx.getOptionPara("failFile") == null;
        }
    }

    private long e1;
    private long e2;
    /**
     * Id of the credential-type row for country 1000001, expected later in f2's taxcrdltype.
     */
    private long crdl;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        id("bd_country", "id", 1000001L, "number", "CN");
        e1 = id("hsbs_employee", "empnumber", "E1", "name", "张三");
        e2 = id("hsbs_employee", "empnumber", "E2", "name", "李四");
        long idCard = id("hbss_credentialstype", "number", "1010");
        long cn = id("hbss_nationality", "number", "CN");
        long percre = id("hrpi_percre", "credentialstype", idCard);
        // Each iit_employee row reuses its employee's id. The two credential numbers differ, so
        // assertions can tell which employee's data reached a file.
        id("iit_employee", "id", e1, "employee", e1, "percre", percre, "percrenumber", "110101199001011234", "nationality", cn);
        id("iit_employee", "id", e2, "employee", e2, "percre", percre, "percrenumber", "110101199001015678", "nationality", cn);
        crdl = id("sitbs_taxcrdltype", "number", "ID", "credentialstype", idCard, "apprelatecountry", 1000001L, "enable", "1");
        // e1's phone carries a +86- prefix and e2's is not numeric. The gathered contacts hold
        // 13800000000 for e1 and no phone for e2.
        id("hsbs_percontact", "employee", e1, "phone", "+86-13800000000", "peremail", "a@b.c");
        id("hsbs_percontact", "employee", e2, "phone", "12ab", "peremail", "d@e.f");
        id("hsbs_empposorgrel", "employee", e1, "startdate", java.sql.Date.valueOf("2024-01-01"), "iscurrentdata", "1");
        id("hsbs_empposorgrel", "employee", e2, "startdate", java.sql.Date.valueOf("2024-01-01"), "iscurrentdata", "1");
    }

    static DynamicObject file(long employee, String number) {
        return row("itc_taxfile", "number", number, "employee", employee, "taxregion", 1000001L, "taxunit", 7L,
                "taxstatus", "1", "status", "C", "bsed", java.sql.Date.valueOf("2025-01-01"));
    }

    @Test
    void gatherFillsSubInfoOfEachFile() {
        DynamicObject f1 = file(e1, "F1");
        DynamicObject f2 = file(e2, "F2");
        long card = id("hsbs_perbankcard", "employee", e1, "bankcardnum", "6222", "status", "C");
        // The key joins e1's id, region 1000001 and unit 7, matching what the file helper stores
        // on f1.
        String key = e1 + "_1000001_7";
        TaxFileOpContext ctx = new TaxFileOpContext();
        ctx.setOptionPara("outerInfo", SerializationUtils.toJsonString(Map.of(key, Map.of(
                "bankcard", Map.of("perbankcard", card),
                "overseasperson", Map.of("chinesename", "张三"),
                "specialinfo", Map.of("disability", "1"),
                "taxcontact", Map.of("taxpayernum", "TP1")))));

        BatchResult<DynamicObject> result = TaxFileServiceHelper.gatherExtraInfo(List.of(f1, f2), ctx);

        assertTrue(result.isSuccess());
        assertEquals(List.of(f1, f2), result.getSuccessResult());
        assertEquals("110101199001011234", f1.getString("percrenumber"));
        assertEquals(crdl, f2.getLong("taxcrdltype.id"));
        assertTrue(f2.getLong("empposorgrel.id") != 0L);
        Map<Long, DynamicObject> contacts = ctx.getInfo("itc_taxcontact");
        assertEquals("13800000000", contacts.get(f1.getLong("id")).getString("phone"));
        assertEquals("TP1", contacts.get(f1.getLong("id")).getString("taxpayernum"));
        assertNull(contacts.get(f2.getLong("id")).getString("phone"));
        // e2 has no outer taxpayernum, so its contact's taxpayernum equals its credential number.
        assertEquals("110101199001015678", contacts.get(f2.getLong("id")).getString("taxpayernum"));
        assertEquals(card, ctx.getInfo("itc_bankcard").get(f1.getLong("id")).getLong("perbankcard.id"));
        assertEquals("张三", ctx.getInfo("itc_overseasperson").get(f1.getLong("id")).getString("chinesename"));
        assertEquals("1", ctx.getInfo("itc_specialinfo").get(f1.getLong("id")).getString("disability"));
        // Only f1 has specialinfo in the outer data, so the map has a single entry.
        assertEquals(1, ctx.getInfo("itc_specialinfo").size());
    }

    @Test
    void outerContactIsWrittenForEmployeeWithoutStoredContact() {
        // With e2's stored contact removed, only the outer data can supply the contact's phone.
        DataStore.delete("hsbs_percontact", new QFilter[]{new QFilter("employee", "=", e2)});
        DynamicObject f2 = file(e2, "F2");
        TaxFileOpContext ctx = new TaxFileOpContext();
        ctx.setOptionPara("outerInfo", SerializationUtils.toJsonString(Map.of(e2 + "_1000001_7",
                Map.of("taxcontact", Map.of("taxpayernum", "TP2", "phone", "13900000000")))));

        TaxFileServiceHelper.gatherExtraInfo(List.of(f2), ctx);

        DynamicObject contact = ctx.<Map<Long, DynamicObject>>getInfo("itc_taxcontact").get(f2.getLong("id"));
        assertEquals("TP2", contact.getString("taxpayernum"));
        assertEquals("13900000000", contact.getString("phone"));
    }

    @Test
    void failedFileLeavesTheBatchAndLaterGatherers() {
        DynamicObject f1 = file(e1, "F1");
        DynamicObject f2 = file(e2, "F2");
        TaxFileOpContext ctx = new TaxFileOpContext();
        // Makes FailingGather fail F2 only.
        ctx.setOptionPara("failFile", "F2");

        BatchResult<DynamicObject> result = TaxFileServiceHelper.gatherExtraInfo(List.of(f1, f2), ctx);

        // One failed file does not fail the batch; it moves F2 to the fail list.
        assertTrue(result.isSuccess());
        assertEquals(List.of(f1), result.getSuccessResult());
        assertEquals(List.of(f2), result.getFailResult());
        assertEquals("no data of F2", result.getFailResultOriginal().get(0).getMessage());
        assertEquals("110101199001011234", f1.getString("percrenumber"));
        assertNull(f2.getString("percrenumber"));
    }
}
