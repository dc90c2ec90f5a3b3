package kd.sit.itc.business;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Little data helpers of the tests: rows of the stand-in store from key/value pairs, maps and days. */
public final class StoreData {

    private StoreData() {
    }

    /** Sets the key/value pairs on the row in their order; returns it. */
    public static DynamicObject set(DynamicObject row, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /** A new row of the entity holding the key/value pairs, not saved. */
    public static DynamicObject unsaved(String entity, Object... keysAndValues) {
        return set(new HRBaseServiceHelper(entity).generateEmptyDynamicObject(), keysAndValues);
    }

    /** Saves a new row of the entity holding the key/value pairs; returns it. */
    public static DynamicObject row(String entity, Object... keysAndValues) {
        return saved(entity, unsaved(entity, keysAndValues));
    }

    /** Saves a new row of the entity with the given id holding the key/value pairs; returns it. */
    public static DynamicObject rowWithId(String entity, long id, Object... keysAndValues) {
        return saved(entity, set(unsaved(entity, "id", id), keysAndValues));
    }

    private static DynamicObject saved(String entity, DynamicObject row) {
        new HRBaseServiceHelper(entity).saveOne(row);
        return row;
    }

    /** Saves a new row of the entity holding the key/value pairs; returns its id. */
    public static long id(String entity, Object... keysAndValues) {
        return row(entity, keysAndValues).getLong("id");
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The start of the day (yyyy-MM-dd) in the default time zone. */
    public static Date day(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
