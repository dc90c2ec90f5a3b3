/*
 * Runs the tax services once against the static DataStore, which every call reads from and writes
 * to. Seed rows come first because the services look up org, tax unit, group, types, persons and
 * employees by id or number. Tax data rows are then saved with their item entries. Next come
 * saveTaxFile with two drafts, synTaxFileData with two outside records, the item query on the
 * saved data and the privacy consumer, in that order. The program ends by reading the store back.
 */
package kd.sit.itc.example;

import static kd.sit.itc.business.StoreData.day;
import static kd.sit.itc.business.StoreData.map;
import static kd.sit.itc.business.StoreData.rowWithId;
import static kd.sit.itc.business.StoreData.set;
import static kd.sit.itc.business.StoreData.unsaved;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.mq.SaveConfMsgConsumer;
import kd.sit.itc.business.sdkservice.ITaxDataQueryServiceImpl;
import kd.sit.itc.business.taxfile.ItcTaxFileServiceImpl;

/**
 * The start: does the host's part. It puts a small data set into the stand-in store, calls the tax file
 * microservice, the tax data SDK query and the privacy MQ consumer as the host would, and prints what they
 * return and what the store then holds.
 */
public final class Example {

    /**
     * Only the static main is used, so no instance is ever made.
     */
    private Example() {
    }

    public static void main(String[] args) {
        // Clearing first makes each run start from an empty store, so the ids chosen below cannot
        // clash with rows from an earlier run.
        DataStore.clear();
        // base data: country, org, tax unit, employee group, tax payer and employment types, persons, employees
        rowWithId("bd_country", 1000001L, "number", "CN", "name", "中国", "status", "C", "enable", true);
        rowWithId("bos_org", 100L, "number", "O1", "name", "深圳公司", "status", "C", "enable", true);
        rowWithId("hbss_taxunit", 200L, "number", "TU1", "name", "深圳纳税单位", "status", "C", "enable", true);
        rowWithId("hbss_bussinessfield", 107030L, "number", "SIT");
        // The bussinessfield id 107030 matches the row put in just above.
        rowWithId("hbss_empgroup", 300L, "number", "G1", "name", "个税档案组", "status", "C", "enable", true, "bussinessfield", 107030L);
        rowWithId("itc_taxpayertype", 400L, "number", "01", "name", "居民个人", "status", "C", "enable", true);
        rowWithId("itc_emptype", 500L, "number", "E1", "name", "雇员", "status", "C", "enable", true);
        rowWithId("hbss_credentialstype", 1010L, "number", "1010", "name", "居民身份证");
        // The names are indexed by emp - 11, so employee 11 is 张三, 12 is 李四 and 13 is 王五.
        String[] names = {"张三", "李四", "王五"};
        for (long emp = 11; emp <= 13; emp++) {
            // Person ids are 590 + emp, giving 601, 602 and 603. The tax file below and the
            // privacy rows use 601 for employee 11.
            rowWithId("hrpi_person", 590L + emp, "number", "P" + emp);
            rowWithId("hsbs_employee", emp, "number", "E" + emp, "empnumber", "E" + emp, "name", names[(int) emp - 11]);
            // The number is the fixed prefix with the employee id appended, so employee 11 gets
            // 440301199001011. The tax file row holds the same value.
            rowWithId("iit_employee", emp, "name", names[(int) emp - 11], "percrenumber", "44030119900101" + emp,
                "credentialstype", 1010L);
        }
        // an audited tax file of employee 11, one tax task with its personnel row and two tax data rows
        rowWithId("itc_taxfile", 1000L, "boid", 1000L, "iscurrentversion", true, "number", "TF-11", "employee", 11L, "person", 601L,
            "percrenumber", "440301199001011", "org", 100L, "taxunit", 200L, "taxregion", 1000001L, "empgroup", 300L,
            "status", "C", "datastatus", "1", "taxstatus", "1", "bsed", day("2025-01-01"));
        rowWithId("sitbs_taxitem", 81L, "number", "I1", "name", "工资薪金");
        rowWithId("sitbs_taxitem", 82L, "number", "I2", "name", "应纳税额");
        rowWithId("itc_taxtask", 700L, "number", "T202501", "taxunit", 200L);
        // Row 710 ties tax task 700 to tax file 1000. Each tax data row refers to it through
        // taxdatabasic.
        rowWithId("itc_taxdatabasic", 710L, "taxtask", 700L, "taxfile", 1000L, "taxfileboid", 1000L, "status", "C");
        HRBaseServiceHelper taxData = new HRBaseServiceHelper("itc_taxdata");
        for (long id = 801; id <= 802; id++) {
            DynamicObject data = unsaved("itc_taxdata", "id", id, "taxdatabasic", 710L, "taxfile", 1000L,
                "yearmonth", 202500 + (int) id - 800, "status", "C");
            // Row 801 gets 12000.00 for item 81 and 290.00 for item 82. Row 802 gets 15000.00 and
            // 380.00.
            addItem(data, 81L, id == 801 ? "12000.00" : "15000.00");
            addItem(data, 82L, id == 801 ? "290.00" : "380.00");
            // The entries are added before saveOne, so each row reaches the store together with
            // its two item values.
            taxData.saveOne(data);
        }

        ItcTaxFileServiceImpl taxFileService = new ItcTaxFileServiceImpl();
        List<Map<String, Object>> drafts = new ArrayList<>();
        // The first draft names its tax payer type and employment type by their numbers "01" and
        // "E1", with bsed as a string.
        drafts.add(map("number", "TF-12", "employee", 12L, "org", 100L, "taxunit", 200L, "taxregion", 1000001L,
            "empgroup", 300L, "bsed", "2026-01-01", "taxpayertype", "01", "emptype", "E1", "tmpid", 1L));
        // The second draft names the same two types by their row ids, 400 and 500.
        drafts.add(map("number", "TF-13", "employee", 13L, "org", 100L, "taxunit", 200L, "taxregion", 1000001L,
            "empgroup", 300L, "bsed", "2026-02-01", "taxpayertype", 400L, "emptype", 500L, "tmpid", 2L));
        System.out.println("saveTaxFile -> " + taxFileService.saveTaxFile(map("data", drafts)));

        // Record 1 is for employee 11 with group 300 and status "C". Record 2 is for employee 13
        // with group 999, which no seeded row has, and no status.
        List<Map<String, Object>> outside = new ArrayList<>(Arrays.asList(
            synItem(1L, 11L, 300L, "2026-03-01", "C"),
            synItem(2L, 13L, 999L, "2026-03-01", null)));
        System.out.println("synTaxFileData -> " + taxFileService.synTaxFileData(map("data", outside)));

        // Asks for both items, 81 and 82, on both saved data rows, 801 and 802.
        System.out.println("queryTaxDataItems -> " + new ITaxDataQueryServiceImpl()
            .queryTaxDataItems(Arrays.asList(801L, 802L), Arrays.asList(81L, 82L), true));

        // Rule 900 is referenced by the privacy relation built next, through its anonymousid.
        DynamicObject rule = rowWithId("hrcs_anonymousrule", 900L, "params", "{\"value\":\"******\"}",
            "handleclass", "kd.hr.hbp.business.service.privacy.AnonymousPrivacyRule");
        // The relation stays out of the store until its entity entry is added and saveOne runs
        // below.
        DynamicObject relation = unsaved("hrcs_privacyrelation", "bizappid", "17/+CT1QBPNP", "datasubjectidtype", "1",
            "enable", "1", "anonymousid", rule);
        set(relation.getDynamicObjectCollection("entityentry").addNew(), "entity",
            rowWithId("hrcs_entityobject", 910L, "number", "itc_taxfile"), "privacyfield", "percrenumber",
            "personfield", "person", "personfieldtype", "1");
        new HRBaseServiceHelper("hrcs_privacyrelation").saveOne(relation);
        // The retained row's datasubjectid 601 is the person on tax file 1000. The consumer's
        // message below carries the same bizAppId, type and id, and execstatus is read back from
        // this row at the end.
        rowWithId("hrcs_retaineddueperson", 920L, "bizappid", "17/+CT1QBPNP", "datasubjectidtype", "1", "datasubjectid", 601L);
        // The callback gets the message id "msg-1" and prints it when the consumer acknowledges.
        new SaveConfMsgConsumer().consumeMessage(map("bizAppId", "17/+CT1QBPNP", "dataSubjectIdType", "1",
                "dataSubjectIds", Arrays.asList(601L)), "msg-1", false,
            msgId -> System.out.println("consumeMessage -> acked " + msgId));

        System.out.println("store itc_taxfile:");
        // An empty filter array places no condition, so every itc_taxfile row is listed, including
        // any the services added.
        for (DynamicObject file : new HRBaseServiceHelper("itc_taxfile").load(new QFilter[0], "number,id")) {
            System.out.println("  id=" + file.getPkValue() + " number=" + file.getString("number")
                + " employee=" + file.getString("employee.name") + " status=" + file.getString("status")
                + " bsed=" + String.format("%tF", file.getDate("bsed"))
                + " percrenumber=" + file.getString("percrenumber"));
        }
        // Row 920 is loaded again so that the printout shows execstatus as the consumer left it.
        DynamicObject retained = new HRBaseServiceHelper("hrcs_retaineddueperson").loadOne(920L);
        System.out.println("store hrcs_retaineddueperson 920: execstatus=" + retained.getString("execstatus"));
    }

    /**
     * Adds one entry row per call, holding the tax item id and its amount as a string.
     */
    private static void addItem(DynamicObject data, long item, String value) {
        set(data.getDynamicObjectCollection("entryentity").addNew(), "taxitem", item, "itemvalue", value);
    }

    /**
     * Builds the nested map of one outside record. For emp 11 the taxpayernum is "TP11", the type
     * ids are fixed at 400 and 500, and bsed is turned into a date by day().
     */
    private static Map<String, Object> synItem(long sourceId, long emp, long group, String bsed, String status) {
        return map("sourceid", sourceId, "taxcontact", map("taxpayernum", "TP" + emp),
            "employment", map("taxpayertype", 400L, "emptype", 500L),
            "taxfile", map("employee", emp, "taxregion", 1000001L, "taxunit", 200L, "org", 100L, "empgroup", group,
                "taxstatus", "1", "bsed", day(bsed), "status", status));
    }
}
