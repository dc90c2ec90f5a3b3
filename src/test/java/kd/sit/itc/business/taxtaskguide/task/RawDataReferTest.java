/*
 * Shares builders for a tax task, tax files, raw data and tax data with the other guide tests, and
 * tests refRawData, which builds each file's tax data from its raw data. The public static task
 * and cat fields hold the current task and category. task(...) refills them after clearing
 * DataStore, and file, raw and taxData all read them, so task(...) must run first. refer opens a
 * view on the task at step1 and references the given files; the tests check the tax data it
 * creates, reference counts, the task's file count, the cached response and per-file refusal
 * messages.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static kd.sit.itc.business.StoreData.row;
import static kd.sit.itc.business.StoreData.set;
import static kd.sit.itc.business.StoreData.unsaved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInFormView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

public class RawDataReferTest {

    /**
     * Overwritten by every task(...) call and read directly by GuideViewTest and ListenerTest.
     */
    public static DynamicObject cat;
    public static DynamicObject task;

    /** A tax task of January 2024 with one tax category holding tax item {@code item}. */
    public static DynamicObject task(String type, boolean needDeclare) {
        // Empties the store so ids and rows from an earlier test cannot match this test's queries.
        DataStore.clear();
        RequestContext.get().setCurrUserId(7L);
        // User 7 is made superuser, which GuideViewTest relies on when its first org filter call
        // adds nothing.
        PermissionServiceHelper.grantSuperUser(7L);
        DynamicObject item = row("sitbs_taxitem", "number", "I1");
        cat = unsaved("sitbs_taxcategory");
        cat.getDynamicObjectCollection("entryentity").addNew().set("taxitem", item);
        new HRBaseServiceHelper("sitbs_taxcategory").saveOne(cat);
        // The deprecated Date constructor counts years from 1900 and months from 0, so (124, 0, 1)
        // is 1 January 2024.
        DynamicObject period = row("sitbs_taxperiod", "startdate", new Date(124, 0, 1), "enddate", new Date(124, 0, 31));
        task = unsaved("itc_taxtask", "number", "T1", "taxtasktype", type, "taxperiod", period, "needdeclare", needDeclare);
        task.getDynamicObjectCollection("taxtaskcategory").addNew().set("taxcategory", cat);
        new HRBaseServiceHelper("itc_taxtask").saveOne(task);
        return item;
    }

    /** A tax file of the task with its personnel row. */
    public static DynamicObject file(String number, String declared) {
        DynamicObject emp = row("hsbs_employee", "name", "N" + number, "empnumber", "E" + number);
        DynamicObject file = row("itc_taxfile", "number", number, "employee", emp, "taxunit", 5L);
        // The personnel row gets yearmonth 202401 to match the period, status C and srcrefnum "0";
        // only declarestatus comes from the caller.
        row("itc_taxdatabasic", "taxtask", task, "yearmonth", 202401, "taxfile", file, "taxunit", 5L,
            "employeevid", emp, "status", "C", "declarestatus", declared, "srcrefnum", "0");
        return file;
    }

    /** A raw data group of the file: basic row and one category row with an entry of tax item {@code item}. */
    public static DynamicObject raw(DynamicObject file, String key, String lockOp, String bizStatus, DynamicObject item, String value,
                                    Object... basicKv) {
        // basicKv is applied to the raw basic row before saving, which lets a test add fields such
        // as rawtype, rawcaltask or srcstatus.
        DynamicObject rawBasic = row("itc_taxrawdatabasic", "taxtask", task, "yearmonth", 202401, "taxfile", file,
            "rawdatakey", key, "status", "C", "createtime", new Date());
        new HRBaseServiceHelper("itc_taxrawdatabasic").saveOne(set(rawBasic, basicKv));
        DynamicObject rawData = unsaved("itc_taxrawdata", "taxtask", task, "yearmonth", 202401, "taxfile", file, "taxdatabasic",
            rawBasic, "taxcategory", cat, "status", "C", "bizstatus", bizStatus,
            "lockoprecord", lockOp == null ? null : row("itc_taxtaskrecord", "optype", lockOp));
        set(rawData.getDynamicObjectCollection("entryentity").addNew(), "taxitem", item, "itemvalue", value, "calvalue", value);
        new HRBaseServiceHelper("itc_taxrawdata").saveOne(rawData);
        return rawData;
    }

    /** Tax data of the file's personnel row whose record field holds a record of the given optype; item value 9, calculated 100. */
    public static DynamicObject taxData(DynamicObject file, String recordField, String optype) {
        // Finds the file's personnel row by file id; taxData therefore needs file(...) to have run
        // for that file.
        DynamicObject basic = new HRBaseServiceHelper("itc_taxdatabasic").queryOne("id", new QFilter[]{new QFilter("taxfile.id", "=", file.getPkValue())});
        // bizstatus E and the record of the given optype in recordField let tests put a file in a
        // state such as sealed, declared or referenced.
        DynamicObject data = row("itc_taxdata", "taxtask", task, "yearmonth", 202401, "taxfile", file, "taxdatabasic", basic,
            "taxcategory", cat, "status", "C", "bizstatus", "E", recordField, row("itc_taxtaskrecord", "optype", optype));
        set(data.getDynamicObjectCollection("entryentity").addNew(), "itemvalue", "9", "calvalue", "100");
        new HRBaseServiceHelper("itc_taxdata").saveOne(data);
        return data;
    }

    static BatchResult<TaxCalUnit> refer(DynamicObject... files) {
        FormShowParameter show = new FormShowParameter();
        show.setCustomParam("taxTaskId", task.getPkValue());
        // Page id "guide" is the key under which refRawDataBuildsTaxDataOfEachFile later reads the
        // PageCache.
        StandInFormView view = new StandInFormView("guide", show, null);
        TaxTaskEntity entity = TaxTaskGuideViewHelper.getTaxTask(view).getData();
        TaxTaskGuideStepCaseInfo stepCaseInfo = new TaxTaskGuideStepCaseInfo();
        stepCaseInfo.setStepCode("step1");
        // Assumes every file's primary key is a Long, as the builders above produce.
        List<Long> ids = Arrays.stream(files).map(f -> (Long) f.getPkValue()).toList();
        return TaxTaskGuideViewHelper.refRawData(view, entity, stepCaseInfo, ids);
    }

    @Test
    void refRawDataBuildsTaxDataOfEachFile() {
        DynamicObject item = task("1", true);
        DynamicObject f1 = file("F1", "1");
        DynamicObject f2 = file("F2", "1");
        // F1 has two raw groups worth 100 and 50, and F2 one worth 30, all unlocked.
        raw(f1, "k1", null, "A", item, "100");
        raw(f1, "k2", null, "B", item, "50");
        raw(f2, "k3", null, "A", item, "30");

        BatchResult<TaxCalUnit> result = refer(f1, f2);

        assertEquals(2, result.getSuccessResult().size());
        Map<String, String> values = new TreeMap<>();
        for (DynamicObject data : new HRBaseServiceHelper("itc_taxdata").loadDynamicObjectArray(new QFilter[0])) {
            values.put(data.getString("taxfile.number"), data.getString("bizstatus") + data.getString("refoprecord.optype")
                + data.getDynamicObjectCollection("entryentity").get(0).getString("itemvalue"));
        }
        // Worked through: F1 gives A, then 11 from the reference record optype, then 150 = 100 +
        // 50; F2 gives A, 11 and 30.
        assertEquals("{F1=A11150, F2=A1130}", values.toString());
        DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").query("srcrefnum", new QFilter[0], "taxfile.number");
        // Reference counts equal the number of raw groups used: two for F1 and one for F2.
        assertEquals("2", basics[0].getString("srcrefnum"));
        assertEquals("1", basics[1].getString("srcrefnum"));
        assertEquals(2, new HRBaseServiceHelper("itc_taxtask").queryOne("filecount", task.getPkValue()).getInt("filecount"));
        // No raw row is left with tax data id 0, so every raw row was linked to the tax data it
        // fed.
        assertEquals(0, new HRBaseServiceHelper("itc_taxrawdata").query("id", new QFilter[]{new QFilter("taxdata", "=", 0L)}).length);
        String cached = new PageCache("guide").get("dataOfPrevRequest");
        // The response is cached as JSON under "dataOfPrevRequest", with the success count in it.
        assertEquals(true, cached.contains("\"successCount\":2"), cached);
    }

    @Test
    void refRawDataClearsTaxDataWithoutRawDataAndSkipsRawDataWithoutPersonnelRow() {
        DynamicObject item = task("1", true);
        DynamicObject noRaw = file("F1", "1");
        DynamicObject data = taxData(noRaw, "refoprecord", "10");
        // Built directly rather than through file(...), so this file has raw data but no personnel
        // row.
        DynamicObject noBasic = row("itc_taxfile", "number", "F2", "taxunit", 5L);
        raw(noBasic, "k2", null, "A", item, "5");

        BatchResult<TaxCalUnit> result = refer(noRaw, noBasic);

        assertEquals(1, result.getSuccessResult().size());
        // The existing tax data of the file without raw data is expected to be set to status E.
        assertEquals("E", new HRBaseServiceHelper("itc_taxdata").queryOne("status", data.getPkValue()).getString("status"));
    }

    @Test
    void refRawDataRefusesEndedDeclaredUndeclaredAndLockedFiles() {
        DynamicObject item = task("1", true);
        DynamicObject ended = file("F1", "1");
        DynamicObject declared = file("F2", "1");
        DynamicObject notDeclared = file("F3", "0");
        DynamicObject twoLocked = file("F4", "1");
        DynamicObject oneLocked = file("F5", "1");
        taxData(ended, "endoprecord", "90");
        taxData(declared, "reportoprecord", "50");
        // Only the fifth file's single raw row is locked by an operation of optype 30; the other
        // three stay unlocked.
        for (DynamicObject f : new DynamicObject[]{ended, declared, notDeclared, oneLocked}) {
            raw(f, "k" + f.getString("number"), f == oneLocked ? "30" : null, "D", item, "10");
        }
        // Both raw groups of F4 are locked, giving the fourth refusal case.
        raw(twoLocked, "a", "30", "C", item, "1");
        raw(twoLocked, "b", "30", "D", item, "2");

        BatchResult<TaxCalUnit> result = refer(ended, declared, notDeclared, twoLocked, oneLocked);

        assertEquals(0, result.getSuccessResult().size());
        Map<String, String> messages = new TreeMap<>();
        for (ResultItem<TaxCalUnit> fail : result.getFailResultOriginal()) {
            // Each failure carries its tax file row as extra parameter "taxfile", so messages can
            // be keyed by file number.
            messages.put(((DynamicObject) fail.getData().getExtraParam("taxfile")).getString("number"), fail.getMessage());
        }
        assertEquals("{F1=档案F1（工号EF1，姓名NF1）的算税数据状态为“已封存”，不能引用。, "
            + "F2=档案F2（工号EF2，姓名NF2）的算税数据状态为“已申报”，不能引用。, "
            + "F3=档案F3（工号EF3，姓名NF3）未完成人员报送，不能引用。, "
            + "F4=档案F4（工号EF4，姓名NF4）的多笔原始数据均已锁定，不能引用。, "
            + "F5=档案F5（工号EF5，姓名NF5）的算税数据状态为“已导出”，不能引用。}", messages.toString());
        // Only the two tax data rows created above remain, so no tax data is written for refused
        // files.
        assertEquals(2, new HRBaseServiceHelper("itc_taxdata").query("id", new QFilter[0]).length);
    }
}
