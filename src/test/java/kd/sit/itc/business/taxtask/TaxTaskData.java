package kd.sit.itc.business.taxtask;

import static kd.sit.itc.business.StoreData.day;
import static kd.sit.itc.business.StoreData.id;
import static kd.sit.itc.business.StoreData.unsaved;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Rows for the tax task tests. */
public final class TaxTaskData {

    private TaxTaskData() {
    }

    public static long period(String number, String start, String end) {
        return id("sitbs_taxperiod", "number", number, "name", number, "startdate", day(start), "enddate", day(end));
    }

    public static long unit(String number, boolean enable) {
        return id("hbss_taxunit", "number", number, "enable", enable);
    }

    /** A current, audited tax file of the unit from 2023. */
    public static long file(String number, long unit, String percreNumber) {
        return id("itc_taxfile", "number", number, "taxunit", unit, "percrenumber", percreNumber,
                "status", "C", "iscurrentversion", true, "bsed", day("2023-01-01"));
    }

    /** A new current version of the file from 2024 with the given percrenumber. */
    public static long version(long fileId, String percreNumber) {
        DynamicObject old = load("itc_taxfile", fileId);
        old.set("iscurrentversion", false);
        new HRBaseServiceHelper("itc_taxfile").updateOne(old);
        return id("itc_taxfile", "number", old.getString("number"), "boid", fileId, "taxunit", old.get("taxunit"),
                "percrenumber", percreNumber, "status", "C", "iscurrentversion", true, "bsed", day("2024-01-01"));
    }

    /** A task of the period and units in initialisation (taskstatus 9), not yet audited. */
    public static long task(long period, long... units) {
        DynamicObject task = unsaved("itc_taxtask", "number", "T-" + period, "taxperiod", period, "taskstatus", "9", "status", "A");
        for (long unit : units) {
            task.getDynamicObjectCollection("taxtaskunitentry").addNew().set("taxunit", unit);
        }
        return (Long) new HRBaseServiceHelper("itc_taxtask").saveOne(task);
    }

    /** A current, audited, enabled template of type 1 naming tasks prefix + (custom +) period + suffix. */
    public static long template(String number, String nameBody, String custom, long... units) {
        DynamicObject tpl = unsaved("itc_taxtasktpl", "number", number, "name", number, "taxtasktype", "1", "nameprefix", "深圳",
                "namebody", nameBody, "namecustom", custom, "namesuffix", "个税任务", "status", "C", "enable", "1",
                "datastatus", "1", "iscurrentversion", true);
        for (long unit : units) {
            tpl.getDynamicObjectCollection("taxtasktplunitent").addNew().set("taxunit", unit);
        }
        return (Long) new HRBaseServiceHelper("itc_taxtasktpl").saveOne(tpl);
    }

    public static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadOne(id);
    }

    /** The rows of the entity with the given field equal to the value, by id. */
    public static DynamicObject[] rows(String entity, String field, Object value) {
        return new HRBaseServiceHelper(entity).load(new QFilter[]{new QFilter(field, "=", value)}, "id");
    }
}
