/*
 * Tests TaxFileCoordServiceHelper and DefaultRelateSalaryFileHandler against the in-memory
 * DataStore. setUp empties the store and seeds a shared fixture: two employees, unit1, org1, an
 * onboard change event, a rule parameter for e1 and a verification bill that targets unit1 and
 * org1. Each test adds its own rows through the StoreData helpers id and row, calls the helper,
 * and reads results back through HRBaseServiceHelper loads or queries. User 42 gets super-user
 * rights in setUp and loses them in tearDown. One test switches to user 43 and grants that user
 * org1 only.
 */
package kd.sit.itc.business.taxfile.impl.coordination;

import static kd.sit.itc.business.StoreData.id;
import static kd.sit.itc.business.StoreData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.coordination.api.ext.CoordBizBeforeGenerateHandler;
import kd.hr.hbp.business.coordination.api.ext.CoordBizFieldFilterGenerator;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.hr.hbp.business.coordination.model.CoordBizContext.CoordBizStage;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

class CoordinationTest {

    /**
     * Ids of the two seeded employees. Only e1 is referenced by ruleParam and verifBill, so rows
     * stored for e2 serve as data the bill must not match.
     */
    private long e1;
    private long e2;
    private long unit1;
    private long org1;
    /**
     * Rule parameter for e1's assignment with change event 1010. verifBill points at it, and the
     * salary-file test reuses it.
     */
    private DynamicObject ruleParam;
    /**
     * The _r41 fields carry the target unit, org, start date 2025-03-01 and tax status. Tests
     * change this bill in place (bsed_r41, taxstatus_r41, uniconflicthandler_r43) before calling
     * the helper again.
     */
    private DynamicObject verifBill;

    /**
     * Reads only the id column, ordered by id, under the given filters. Callers use it to count
     * rows.
     */
    static DynamicObject[] rows(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query("id", filters, "id");
    }

    /**
     * Stores an audited current version of an org1 file whose number is "F" plus bsed, open-ended
     * to the system max date. Two files with the same bsed get the same number, as the unit1 and
     * unit2 files of 2025-01-01 do in the first test.
     */
    DynamicObject file(long employee, long unit, String bsed, String taxstatus) {
        return row("itc_taxfile", "number", "F" + bsed, "employee", employee, "taxunit", unit, "org", org1, "bsed", Date.valueOf(bsed),
                "bsled", HRDateTimeUtils.getSysMaxDate(), "status", "C", "datastatus", "1", "iscurrentversion", "1", "taxstatus", taxstatus);
    }

    @BeforeEach
    void setUp() {
        // Clearing rows and grants first keeps data and permissions from earlier tests out of this
        // one.
        DataStore.clear();
        SITPermissionServiceHelper.clearGrants();
        RequestContext.get().setCurrUserId(42L);
        PermissionServiceHelper.grantSuperUser(42L);
        // Country 1000001 is fixed because saveBizObject is expected to write exactly this id into
        // taxregion.
        id("bd_country", "id", 1000001L, "number", "CN");
        e1 = id("hsbs_employee", "empnumber", "E1");
        e2 = id("hsbs_employee", "empnumber", "E2");
        unit1 = id("hbss_taxunit", "number", "U1");
        org1 = id("bos_org", "number", "O1", "fishrtax", "1");
        // Event id 1010 is fixed so ruleParam can point at it. The revoke test contrasts this
        // onboard event with a transfer event.
        id("hpdi_chgevent", "id", 1010L, "number", "onboard");
        ruleParam = row("hpdi_coordruleparam", "employee", e1, "assignment", id("hsbs_assignment", "employee", e1), "chgevent_z", 1010L);
        verifBill = row("hpdi_empcoordverifbill", "coordruleparam", ruleParam, "taxunit_r41", unit1, "org_r41", org1,
                "bsed_r41", Date.valueOf("2025-03-01"), "taxstatus_r41", "1", "dealresult", "1");
    }

    @AfterEach
    void tearDown() {
        PermissionServiceHelper.revokeSuperUser(42L);
    }

    @Test
    void matchExistBizObjectKeepsLatestFilesOfTheBillsUnit() {
        long unit2 = id("hbss_taxunit", "number", "U2");
        file(e1, unit1, "2024-01-01", "1");
        file(e1, unit2, "2025-01-01", "1");
        DynamicObject f3 = file(e1, unit1, "2025-01-01", "1");
        file(e1, unit1, "2026-01-01", "0");
        file(e2, unit1, "2026-01-01", "1");
        // The contact hangs off f3, so it is the only itc_taxcontact expected back under its own
        // key.
        long contact = id("itc_taxcontact", "taxfile", f3, "phone", "139", "status", "C", "iscurrentversion", "1",
                "bsed", Date.valueOf("2025-01-01"), "bsled", HRDateTimeUtils.getSysMaxDate());
        Map<String, List<String>> props = new HashMap<>();
        props.put("itc_taxfile", List.of("number"));
        props.put("itc_taxcontact", List.of("phone"));

        Map<String, List<DynamicObject>> result =
                TaxFileCoordServiceHelper.matchExistBizObject(verifBill, props, new DefaultTaxFileOldMatcher());

        assertEquals(List.of(f3.getLong("id")), result.get("itc_taxfile").stream().map(f -> f.getLong("id")).toList());
        assertEquals(List.of(contact), result.get("itc_taxcontact").stream().map(f -> f.getLong("id")).toList());
        // Checks that the call neither extends nor replaces the caller's property list for
        // itc_taxfile.
        assertEquals(List.of("number"), props.get("itc_taxfile"));
    }

    /** A context whose handler of each stage records the stage and the status of the file it sees, failing at failAt. */
    static CoordBizContext context(List<String> calls, CoordBizStage failAt) {
        // Registers one handler per stage in enum order. Each handler records the status of the
        // itc_taxfile entity it is handed, so the call list shows when the file gains a status.
        CoordBizContext context = new CoordBizContext();
        for (CoordBizStage stage : CoordBizStage.values()) {
            context.addHandler(stage, (entities, params, bill, ctx) -> {
                calls.add(stage + ":" + entities.get("itc_taxfile").getString("status"));
                // A null failAt never equals a stage, so every handler then succeeds. Because the
                // message names the stage, an assertion can tell whose result the helper returned.
                return Map.of("success", stage != failAt, "message", stage + " said so");
            });
        }
        return context;
    }

    @Test
    void saveBizObjectCreatesAnAuditedFile() {
        List<String> calls = new ArrayList<>();
        Map<String, Object> result = TaxFileCoordServiceHelper.saveBizObject(verifBill, context(calls, null));

        assertEquals(Map.of("success", true, "message", "AFTER_OPERATE said so"), result);
        // Handlers see no status before saving and A from END_OPERATE on, while the stored row
        // below reads C. The overall result is the AFTER_OPERATE handler's.
        assertEquals(List.of("BEFORE_OPERATE:null", "BEGIN_OPERATE:null", "END_OPERATE:A", "AFTER_OPERATE:A"), calls);
        DynamicObject[] files = new HRBaseServiceHelper("itc_taxfile").loadDynamicObjectArray(new QFilter[0]);
        assertEquals(1, files.length);
        assertEquals("C", files[0].getString("status"));
        assertEquals(unit1, files[0].getLong("taxunit.id"));
        assertEquals(1000001L, files[0].getLong("taxregion.id"));
        // tmpid holds the id of the bill that produced the file.
        assertEquals(verifBill.getLong("id"), files[0].getLong("tmpid"));
    }

    @Test
    void saveBizObjectRefusesEarlierDateRollsBackFailedEndHandlerElseModifies() {
        DynamicObject old = file(e1, unit1, "2025-01-01", "1");
        // A bill date of 2024-06-01 precedes the stored version's 2025-01-01. The save is
        // therefore refused with a message quoting that date, using an empty context.
        verifBill.set("bsed_r41", Date.valueOf("2024-06-01"));
        Map<String, Object> result = TaxFileCoordServiceHelper.saveBizObject(verifBill, new CoordBizContext());
        assertEquals(Map.of("success", false, "message", "生效日期早于档案最新版本生效日期2025-01-01，不允许覆盖。"), result);

        verifBill.set("bsed_r41", Date.valueOf("2025-06-01"));
        verifBill.set("taxstatus_r41", "0");
        List<String> calls = new ArrayList<>();
        // With a later date but a failing END_OPERATE handler, that handler's result is returned
        // and AFTER_OPERATE is never reached. The bsed and null modifier checks show the stored
        // file kept its values.
        result = TaxFileCoordServiceHelper.saveBizObject(verifBill, context(calls, CoordBizStage.END_OPERATE));

        assertEquals(Map.of("success", false, "message", "END_OPERATE said so"), result);
        assertEquals(List.of("BEFORE_OPERATE:C", "BEGIN_OPERATE:C", "END_OPERATE:C"), calls);
        HRBaseServiceHelper files = new HRBaseServiceHelper("itc_taxfile");
        assertEquals(Date.valueOf("2025-01-01"), files.loadOne(old.getLong("id")).getDate("bsed"));
        assertNull(files.loadOne(old.getLong("id")).get("modifier"));

        // The same modification with an empty context succeeds. It moves bsed to 2025-06-01 and
        // taxstatus to 0 on the same file id.
        assertEquals(true, TaxFileCoordServiceHelper.saveBizObject(verifBill, new CoordBizContext()).get("success"));
        assertEquals(Date.valueOf("2025-06-01"), files.loadOne(old.getLong("id")).getDate("bsed"));
        assertEquals("0", files.loadOne(old.getLong("id")).getString("taxstatus"));
    }

    @Test
    void relateSalaryFileEndsTheOldLinkedFileAndLinksTheNewOne() {
        long group = id("hsas_payrollgrp", "number", "PG");
        // A second bill for the same rule parameter names payroll group PG and the salary-file
        // entity object. The salary file below shares that group and e1's assignment.
        row("hpdi_empcoordverifbill", "coordruleparam", ruleParam, "payrollgroup_r11", group,
                "coordbizobject", id("bos_entityobject", "number", "hsas_salaryfile"));
        long salaryFile = id("hsas_salaryfile", "payrollgroup", group, "assignment", ruleParam.get("assignment"),
                "status", "C", "iscurrentversion", "1");
        DynamicObject oldFile = file(e1, unit1, "2024-01-01", "1");
        // A non-current version whose boid points at oldFile, also with taxstatus 1.
        row("itc_taxfile", "boid", oldFile.getLong("id"), "taxstatus", "1", "datastatus", "1", "status", "C",
                "iscurrentversion", "0", "bsled", HRDateTimeUtils.getSysMaxDate());
        // oldFile starts out linked to the salary file. Afterwards oldFile's taxstatus is 0 and a
        // link to newFile exists.
        id("hsas_salarytaxfilerel", "salaryfile", salaryFile, "taxfile", oldFile, "status", "C");
        DynamicObject newFile = file(e1, unit1, "2025-03-01", "1");
        verifBill.set("uniconflicthandler_r43", "1");
        // This bill's rule parameter has no sibling bill naming a salary file, so handling it is
        // expected to fail with the not-found message.
        DynamicObject strayBill = row("hpdi_empcoordverifbill", "coordruleparam", id("hpdi_coordruleparam", "employee", e1));

        // Both calls pass newFile as the itc_taxfile entity and empty params; only the bill
        // differs.
        Map<String, Object> stray = new DefaultRelateSalaryFileHandler().handle(Map.of("itc_taxfile", newFile), Map.of(),
                strayBill, new CoordBizContext());
        Map<String, Object> result = new DefaultRelateSalaryFileHandler().handle(Map.of("itc_taxfile", newFile), Map.of(),
                verifBill, new CoordBizContext());

        assertEquals(Map.of("success", false, "message", "个税档案关联薪资档案失败：未找到员工此次变动对应的薪资档案"), stray);
        assertEquals(true, result.get("success"));
        assertEquals("0", new HRBaseServiceHelper("itc_taxfile").loadOne(oldFile.getLong("id")).getString("taxstatus"));
        assertEquals(1, rows("hsas_salarytaxfilerel", new QFilter("salaryfile.id", "=", salaryFile),
                new QFilter("taxfile.id", "=", newFile.getLong("id"))).length);
    }

    @Test
    void revokeDeletesTheFilesOfAnOnboardingOnly() {
        file(e1, unit1, "2025-01-01", "1");
        file(e1, unit1, "2025-02-01", "1");
        // The rule parameter points at a transfer event. Revoking its bill reports success with a
        // refusal message and leaves both files stored.
        DynamicObject otherEvent = row("hpdi_coordruleparam", "employee", e1, "chgevent_z", id("hpdi_chgevent", "number", "transfer"));
        DynamicObject transfer = row("hpdi_empcoordverifbill", "coordruleparam", otherEvent, "dealresult", "1");
        // This bill carries only revokedbillid, pointing at the onboarding verifBill. After
        // revoking through it, no tax file rows remain.
        DynamicObject revoking = row("hpdi_empcoordverifbill", "revokedbillid", verifBill.getLong("id"));

        Map<String, Object> refused = TaxFileCoordServiceHelper.revoke(transfer, new CoordBizContext());
        assertEquals(Map.of("success", true, "message", "Only Onboarding revoke is supported"), refused);
        assertEquals(2, rows("itc_taxfile").length);

        Map<String, Object> result = TaxFileCoordServiceHelper.revoke(revoking, new CoordBizContext());
        assertEquals(Map.of("success", true), result);
        assertEquals(0, rows("itc_taxfile").length);
    }

    @Test
    void beforeGenerateLinksFilesToLatestEmploymentThenAsksTheHandler() {
        DynamicObject f1 = file(e1, unit1, "2025-01-01", "1");
        DynamicObject f2 = file(e2, unit1, "2025-01-01", "1");
        // Only e1's relation with iscurrentdata 1 is expected on f1. e2 has no relation, so f2's
        // empposorgrel id stays 0.
        long rel = id("hsbs_empposorgrel", "employee", e1, "iscurrentdata", "1");
        id("hsbs_empposorgrel", "employee", e1, "iscurrentdata", "0");
        List<DynamicObject> records = List.of(ruleParam, row("hpdi_coordruleparam", "employee", e2));
        List<Integer> seen = new ArrayList<>();
        // isReplaceStd is false, so the standard linking is expected to happen and the handler's
        // failure result is returned unchanged, as the assertions show.
        CoordBizBeforeGenerateHandler handler = new CoordBizBeforeGenerateHandler() {
            public boolean isReplaceStd() {
                return false;
            }

            public Map<String, Object> beforeGenerate(List<DynamicObject> chgRecords) {
                // Recording the list size shows the handler received both change records in one
                // call.
                seen.add(chgRecords.size());
                return Map.of("success", false, "message", "stop");
            }
        };

        Map<String, Object> result = TaxFileCoordServiceHelper.beforeGenerate(records, handler);

        assertEquals(Map.of("success", false, "message", "stop"), result);
        assertEquals(List.of(2), seen);
        HRBaseServiceHelper files = new HRBaseServiceHelper("itc_taxfile");
        assertEquals(rel, files.loadOne(f1.getLong("id")).getLong("empposorgrel.id"));
        assertEquals(0L, files.loadOne(f2.getLong("id")).getLong("empposorgrel.id"));
    }

    @Test
    void matchFilesForFieldGivesStandardOrGeneratedFilters() {
        // User 43 may see only org1 for itc_taxfile, so of O1 and O2 the standard org filter
        // yields O1.
        SITPermissionServiceHelper.grant(43L, "itc", "itc_taxfile", null, "org", List.of(org1));
        RequestContext.get().setCurrUserId(43L);
        id("bos_org", "number", "O2", "fishrtax", "1");
        // Only U2 has enable 1 and status C; U1 from setUp has neither. The standard unit filter
        // therefore yields U2 alone.
        id("hbss_taxunit", "number", "U2", "enable", "1", "status", "C");
        long field = id("hbss_bussinessfield", "appnumber", "itc");
        // G1 belongs to the business field of app itc and G2 to none, so the standard group filter
        // yields G1.
        id("hbss_empgroup", "number", "G1", "bussinessfield", field, "enable", "1", "status", "C");
        id("hbss_empgroup", "number", "G2", "enable", "1", "status", "C");
        // The upper-case key is still recognised by the standard path. The number key gets no
        // field filter and comes back as an empty list, not null.
        List<String> keys = List.of("itc_taxfile.org.id", "itc_taxfile.taxunit.id", "ITC_TAXFILE.EMPGROUP.ID", "itc_taxfile.number");
        CoordBizFieldFilterGenerator generator = new CoordBizFieldFilterGenerator() {
            public List<QFilter> generateFilters(String key, Long orgId, String strategy) {
                // Only the upper-case key gets a filter; every other key gets null. Together with
                // isReplaceStd true, this makes that key's filters select G2 instead of G1.
                return key.startsWith("ITC") ? List.of(new QFilter("number", "=", "G2")) : null;
            }

            public boolean isReplaceStd(String key, Long orgId, String strategy) {
                return true;
            }
        };

        Map<String, List<QFilter>> std = TaxFileCoordServiceHelper.matchFilesForField(keys, org1, "1", null);
        Map<String, List<QFilter>> own = TaxFileCoordServiceHelper.matchFilesForField(keys, org1, "7", generator);

        assertEquals(List.of("O1"), numbers("bos_org", std.get("itc_taxfile.org.id")));
        assertEquals(List.of("U2"), numbers("hbss_taxunit", std.get("itc_taxfile.taxunit.id")));
        assertEquals(List.of("G1"), numbers("hbss_empgroup", std.get("ITC_TAXFILE.EMPGROUP.ID")));
        assertEquals(List.of("G2"), numbers("hbss_empgroup", own.get("ITC_TAXFILE.EMPGROUP.ID")));
        assertEquals(List.of(), std.get("itc_taxfile.number"));
    }

    static List<String> numbers(String entity, List<QFilter> filters) {
        // Applies the filters to the entity and returns matching numbers ordered by number, so
        // expected lists compare in a fixed order.
        return Arrays.stream(new HRBaseServiceHelper(entity).query("number", filters.toArray(new QFilter[0]), "number"))
                .map(r -> r.getString("number")).toList();
    }
}
