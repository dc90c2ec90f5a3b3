/*
 * Checks a range of TaxFileServiceHelper statics against rows that each test saves for itself.
 * These are picking a person's latest older audited file, the admin division pickers and their
 * parent checks, checks on tax data and related rows, child form views, must-input rules,
 * effective person lookups, credential type choice and the deletion of tax file sub-records. setUp
 * clears the store before every test. Form behaviour is read from StandInFormView through its
 * shown forms, error notifications and updated keys.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.StoreData.day;
import static kd.sit.itc.business.StoreData.id;
import static kd.sit.itc.business.StoreData.unsaved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.StandInFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.BaseResult;

class TaxFileHelperTest {

    /**
     * Country id of every file's tax region and every admin division; validateIsBelongToChina is
     * expected to accept only this id.
     */
    static final long CHINA = 1000001L;

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * Files differ only in number, employee, status and year; bsed is January 1 of that year, so a
     * later year means a newer file.
     */
    static long file(String number, long employee, String status, int year) {
        return id("itc_taxfile", "number", number, "employee", employee, "status", status, "datastatus", "1",
            "taxregion", CHINA, "taxstatus", "1", "bsed", day(year + "-01-01"));
    }

    static String numbers(String entity, QFilter filter) {
        // The numbers of the matching rows, sorted, as text such as "[P1, P2]".
        return Arrays.toString(Arrays.stream(new HRBaseServiceHelper(entity).query("number", new QFilter[]{filter}, "number"))
            .map(row -> row.getString("number")).toArray());
    }

    @Test
    void findLatestOldFileOfPersonSkipsTheExcludedAndUnauditedFiles() {
        long emp = id("hsbs_employee", "number", "E1");
        long other = id("hsbs_employee", "number", "E2");
        file("F1", emp, "C", 2022);
        long f2 = file("F2", emp, "C", 2023);
        long f3 = file("F3", emp, "C", 2024);
        // F4 is the newest file but unaudited ("A"), so it must never be picked.
        file("F4", emp, "A", 2025);

        // Excluding F3 leaves F2 as the newest audited file; excluding F2 gives F3, and F1 loses
        // to both. A person without files gets null.
        assertEquals("F2", TaxFileServiceHelper.findLatestOldFileOfPerson(emp, f3).getString("number"));
        assertEquals("F3", TaxFileServiceHelper.findLatestOldFileOfPerson(emp, f2).getString("number"));
        assertNull(TaxFileServiceHelper.findLatestOldFileOfPerson(other, 0L));
    }

    private long division(String number, int level, Long parent, boolean enable) {
        // Provinces have level 1 and no parent; cities have level 2 and their province as parent.
        return id("bd_admindivision", "number", number, "level", level, "parent", parent, "country", CHINA, "enable", enable);
    }

    @Test
    void adminDivisionPickerListsTheChosenProvincesEnabledCities() {
        long p1 = division("P1", 1, null, true);
        long p2 = division("P2", 1, null, true);
        division("C1", 2, p1, true);
        division("C2", 2, p2, true);
        // C3 is under P1 but disabled, so P1's city list must show only C1.
        division("C3", 2, p1, false);
        // The contact has province P1 chosen in habitres, which the city picker reads.
        DynamicObject contact = unsaved("itc_taxcontact", "habitres", p1);
        StandInFormView view = new StandInFormView("contact", new FormShowParameter(), contact);
        ListShowParameter cityList = new ListShowParameter();
        ListShowParameter provinceList = new ListShowParameter();

        // Level per field: habitres 1, habitrescity 2, habitrescounty 3, and 0 for a field that is
        // no division field.
        assertEquals("1,2,3,0", TaxFileServiceHelper.getLevelByField("habitres") + "," + TaxFileServiceHelper.getLevelByField("habitrescity")
            + "," + TaxFileServiceHelper.getLevelByField("habitrescounty") + "," + TaxFileServiceHelper.getLevelByField("name"));
        assertTrue(TaxFileServiceHelper.validateIsBelongToChina("habitres", CHINA));
        assertFalse(TaxFileServiceHelper.validateIsBelongToChina("habitres", 7L));
        // The city may be opened because its province is set, so the check returns true with no
        // error.
        assertTrue(TaxFileServiceHelper.validateAdmindivisionIsEmpty("habitrescity", view));
        // Each openAdmindivision call shows its list, so the shown forms hold both lists in call
        // order.
        TaxFileServiceHelper.openAdmindivision(new BeforeF7SelectEvent(cityList, 0), view, "habitrescity");
        TaxFileServiceHelper.openAdmindivision(new BeforeF7SelectEvent(provinceList, 0), view, "habitres");

        assertEquals(List.of(cityList, provinceList), view.getShownForms());
        assertEquals("bd_admindivision", cityList.getBillFormId());
        assertEquals(CHINA, (Long) cityList.getCustomParam("countryId"));
        // City list filter: the enabled children of the chosen province.
        assertEquals("[C1]", numbers("bd_admindivision", cityList.getListFilterParameter().getFilter()));
        assertEquals("[P1, P2]", numbers("bd_admindivision", provinceList.getListFilterParameter().getFilter()));
        DynamicObject overseas = unsaved("itc_overseasperson", "address", p2);
        // getQFilterByFlag takes any row: the overseas person's address is P2, so addresscity
        // gives P2's city C2.
        assertEquals("[C2]", numbers("bd_admindivision", TaxFileServiceHelper.getQFilterByFlag("addresscity", overseas)));
        assertTrue(view.getErrorNotifications().isEmpty());
    }

    @Test
    void adminDivisionWithoutItsParentIsRefusedWithAnError() {
        // regpermres is set but regpermrescity is empty, so the county picker is refused.
        DynamicObject contact = unsaved("itc_taxcontact", "regpermres", division("P1", 1, null, true));
        StandInFormView view = new StandInFormView("parent", new FormShowParameter(), contact);

        assertFalse(TaxFileServiceHelper.validateAdmindivisionIsEmpty("regpermrescounty", view));
        assertEquals(List.of("请先选择户籍所在地（市）。"), view.getErrorNotifications());
    }

    @Test
    void checksOnTasksRelatedRowsChildViewsAndMustInputs() {
        long emp = id("hsbs_employee", "number", "E1");
        long f1 = file("F1", emp, "C", 2024);
        long f2 = file("F2", emp, "C", 2024);
        long open = id("itc_taxtask", "taskstatus", "0");
        long done = id("itc_taxtask", "taskstatus", "1");
        // All of f1's tax data belong to the task with taskstatus "1"; f2 also has a 202403 row in
        // the task with "0".
        id("itc_taxdata", "taxfile", f1, "taxtask", done, "yearmonth", 202401);
        id("itc_taxdata", "taxfile", f1, "taxtask", done, "yearmonth", 202402);
        id("itc_taxdata", "taxfile", f2, "taxtask", done, "yearmonth", 202401);
        id("itc_taxdata", "taxfile", f2, "taxtask", open, "yearmonth", 202403);
        long card = id("itc_bankcard", "taxfile", f2, "status", "C");
        StandInFormView view = new StandInFormView("main");
        IFormView child = new StandInFormView("child");
        Map<String, String> pageIds = new LinkedHashMap<>();
        pageIds.put("itc_bankcard", "child");
        pageIds.put("itc_investor", "closed");
        // pageids maps an entity to a page id as JSON; "child" is the id of the child view, while
        // "closed" has no view.
        view.getPageCache().put("pageids", SerializationUtils.toJsonString(pageIds));
        // percrenumber is empty and the other four fields are unset, so all five appear in the
        // message.
        DynamicObject person = unsaved("iit_employee", "number", "E9", "name", "李四", "percrenumber", "");
        DateEdit empDate = new DateEdit();
        view.addControl("empdate", empDate);
        DynamicObject empType = unsaved("itc_emptype", "id", 77L);

        // false for f1, whose data all sit in the "1" task, and true for f2 because of its 202403
        // row; the filter on months before 202403 drops that row and gives false again.
        assertFalse(TaxFileServiceHelper.validateTaxDataStatus(f1, null));
        assertTrue(TaxFileServiceHelper.validateTaxDataStatus(f2, null));
        assertFalse(TaxFileServiceHelper.validateTaxDataStatus(f2, new QFilter("yearmonth", "<", 202403)));
        // The file's audited bank card, or null when the file has none.
        assertEquals(card, TaxFileServiceHelper.queryRealteDynamicObject("itc_bankcard", f2).getLong("id"));
        assertNull(TaxFileServiceHelper.queryRealteDynamicObject("itc_bankcard", f1));
        Map<String, IFormView> children = TaxFileServiceHelper.getChildFormView(view);
        // Only the page that resolves to a view comes back; itc_investor's "closed" page is left
        // out.
        assertEquals(1, children.size());
        assertSame(child, children.get("itc_bankcard"));
        assertEquals("李四（工号E9）的人员信息“percrenumber、credentialstype、nationality、gender、birthday”未维护，无法选中。",
            TaxFileServiceHelper.validateEmployeeMustInput(person, "0"));
        // Employee type 77 makes empdate must-input and 1050 clears it; each call updates the
        // field, hence two updated keys.
        TaxFileServiceHelper.updateMustInput(empType, "empdate", view);
        assertTrue(empDate.isMustInput());
        empType.set("id", 1050L);
        TaxFileServiceHelper.updateMustInput(empType, "empdate", view);
        assertFalse(empDate.isMustInput());
        assertEquals(List.of("empdate", "empdate"), view.getUpdatedKeys());
    }

    @Test
    void curFileEffectPersonIdsByEmployeeOrByNumber() {
        long e1 = id("hsbs_employee", "number", "E1");
        long e2 = id("hsbs_employee", "number", "E2");
        long e3 = id("hsbs_employee", "number", "E3");
        long f1 = file("F1", e1, "C", 2020);
        long f3 = file("F3", e3, "C", 2020);
        // F2 is a future, non-current version under f1 with datastatus "0" and employee e2.
        id("itc_taxfile", "number", "F2", "employee", e2, "status", "C", "taxregion", CHINA, "taxstatus", "1",
            "boid", f1, "iscurrentversion", false, "datastatus", "0", "bsed", day("2999-01-01"));
        // F4 is a future, non-current version under f3 with datastatus "1".
        id("itc_taxfile", "number", "F4", "employee", e3, "status", "C", "taxregion", CHINA, "taxstatus", "1",
            "boid", f3, "iscurrentversion", false, "datastatus", "1", "bsed", day("2999-01-01"));

        // By employees alone e1 and e2 are returned; with f1 passed as the first argument and
        // numbers F1, F3 and F4, only e3 remains; country 99 gives null.
        assertEquals(List.of(e1, e2), TaxFileServiceHelper.getCurFileEffectPersonIds(List.of(0L), List.of(e1, e2), List.of("X"), CHINA));
        assertEquals(List.of(e3), TaxFileServiceHelper.getCurFileEffectPersonIds(List.of(f1), List.of(0L), List.of("F1", "F3", "F4"), CHINA));
        assertNull(TaxFileServiceHelper.getCurFileEffectPersonIds(List.of(0L), List.of(e1), List.of("X"), 99L));
    }

    @Test
    void credentialsTypeWithOneOrSeveralCandidates() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxcrdltype");
        // GEN has nationalitytype "0"; N7 has "1" and nationality 7.
        DynamicObject general = helper.loadOne(id("sitbs_taxcrdltype", "number", "GEN", "nationalitytype", "0"));
        DynamicObject bound = helper.loadOne(id("sitbs_taxcrdltype", "number", "N7", "nationalitytype", "1", "nationality", 7L));
        Map<Long, List<DynamicObject>> candidates = new HashMap<>();
        candidates.put(1L, List.of(bound));
        candidates.put(2L, List.of(general, bound));

        // A lone candidate is returned whatever the nationality. Among several, the one bound to
        // the nationality wins, else the general one; a key without candidates gives null.
        assertSame(bound, TaxFileServiceHelper.getCredentialsType(candidates, 1L, 8L));
        assertSame(bound, TaxFileServiceHelper.getCredentialsType(candidates, 2L, 7L));
        assertSame(general, TaxFileServiceHelper.getCredentialsType(candidates, 2L, 8L));
        assertNull(TaxFileServiceHelper.getCredentialsType(candidates, 3L, 7L));
    }

    @Test
    void deleteTaxFileSubInfoDeletesDraftsAndRefusesSubmittedOrDeclaredRows() {
        long emp = id("hsbs_employee", "number", "E1");
        long draftFile = file("F1", emp, "C", 2024);
        long submittedFile = file("F2", emp, "C", 2024);
        long auditedFile = file("F3", emp, "C", 2024);
        // The three cards have statuses "A", "B" and "C", so each file takes a different path
        // through deleteTaxFileSubInfo.
        id("itc_bankcard", "taxfile", draftFile, "status", "A");
        id("itc_bankcard", "taxfile", submittedFile, "status", "B");
        long audited = id("itc_bankcard", "taxfile", auditedFile, "status", "C");
        // A basic row refers to the audited card with srcrefnum "0", the NO_REF code, and
        // declarestatus "1".
        long basic = id("itc_taxdatabasic", "bankcard", audited, "status", "C", "srcrefnum", "0", "declarestatus", "1");
        HRBaseServiceHelper cards = new HRBaseServiceHelper("itc_bankcard");
        HRBaseServiceHelper basics = new HRBaseServiceHelper("itc_taxdatabasic");

        BaseResult<?> draft = TaxFileServiceHelper.deleteTaxFileSubInfo(draftFile, "itc_bankcard", "银行卡");
        BaseResult<?> submitted = TaxFileServiceHelper.deleteTaxFileSubInfo(submittedFile, "itc_bankcard", "银行卡");
        BaseResult<?> declared = TaxFileServiceHelper.deleteTaxFileSubInfo(auditedFile, "itc_bankcard", "银行卡");
        DynamicObject row = basics.loadOne(basic);
        // With declarestatus "0" the same audited card may be cleared on the next call.
        row.set("declarestatus", "0");
        basics.updateOne(row);
        BaseResult<?> free = TaxFileServiceHelper.deleteTaxFileSubInfo(auditedFile, "itc_bankcard", "银行卡");

        assertTrue(draft.isSuccess());
        // The draft card is removed outright.
        assertEquals(0, cards.query("id", new QFilter[]{new QFilter("taxfile", "=", draftFile)}).length);
        assertEquals("已提交的数据不可删除。", submitted.getMessage());
        assertEquals("银行卡已被个税任务引用，不能清空。", declared.getMessage());
        assertTrue(free.isSuccess());
        // The audited card is not removed but set to status "E", and the basic row's bankcard link
        // is reset to 0.
        assertEquals("E", cards.loadOne(audited).getString("status"));
        assertEquals(0L, basics.loadOne(basic).getLong("bankcard"));
    }
}
