// Stand-in for the host platform's database: one in-memory store per JVM, a table per entity, rows kept as plain maps.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps each entity's rows in a table map named by the entity's table, with rows keyed by id, and
 * hands out new ids from one shared counter. save flattens an object into a plain row: a
 * referenced object becomes its id, and entry rows become nested row maps that get ids when they
 * have none. find and load rebuild DynamicObjects from rows, and load then keeps the rows that
 * pass every filter and sorts them. save and delete each register a rollback step with TX that
 * restores the row they replaced or removed. When a row is overwritten, keys from the old row that
 * are missing from the new one are carried over, so several entities can share a table.
 */
public final class DataStore {

    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();

    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Empties every table (tests and the example start from a clean store). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** An id from a DynamicObject, a number, a numeric text or a flag; null when there is none. */
    public static Long toId(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return toId(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(text).longValue();
    }

    private static Map<Long, Map<String, Object>> table(EntityType type) {
        return TABLES.computeIfAbsent(type.getTable(), k -> new LinkedHashMap<>());
    }

    public static synchronized DynamicObject find(String entity, Long id) {
        if (id == null) {
            return null;
        }
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> row = table(type).get(id);
        return row == null ? null : toObject(type, row);
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : table(type).values()) {
            DynamicObject object = toObject(type, row);
            if (QFilter.testAll(filters, object)) {
                result.add(object);
            }
        }
        sort(result, orderBy);
        return result;
    }

    public static synchronized void save(DynamicObject object) {
        EntityType type = EntityMetadataCache.getDataEntityType(object.getDynamicObjectType().getName());
        Map<Long, Map<String, Object>> table = table(type);
        long id = toId(object.getPkValue());
        if (id == 0L) {
            id = nextId();
            object.set("id", id);
        }
        if (type.isHistory() && object.getLong("boid") == 0L) {
            // a new business object: its first row is its current version
            object.set("boid", id);
            object.set("iscurrentversion", Boolean.TRUE);
            if (type.getProperty("datastatus") != null && object.getString("datastatus") == null) {
                object.set("datastatus", "1");
            }
        }
        Map<String, Object> row = toRow(object);
        Map<String, Object> old = table.put(id, row);
        if (old != null) {
            // keeps what other entities sharing the table wrote
            old.forEach((key, value) -> {
                if (!row.containsKey(key)) {
                    row.put(key, value);
                }
            });
        }
        undoLater(table, id, old);
        object.getDataEntityState().setFromDatabase(true);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<Long, Map<String, Object>> table = table(type);
        int count = 0;
        for (DynamicObject object : load(entity, filters, null)) {
            long id = toId(object.getPkValue());
            undoLater(table, id, table.remove(id));
            count++;
        }
        return count;
    }

    private static void undoLater(Map<Long, Map<String, Object>> table, long id, Map<String, Object> old) {
        TX.onRollback(() -> {
            synchronized (DataStore.class) {
                if (old == null) {
                    table.remove(id);
                } else {
                    table.put(id, old);
                }
            }
        });
    }

    private static Map<String, Object> toRow(DynamicObject object) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : object.rawValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                Long id = toId(value);
                value = id == null || id == 0L ? null : id;
            } else if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    if (entryRow.getLong("id") == 0L) {
                        entryRow.set("id", nextId());
                    }
                    rows.add(toRow(entryRow));
                }
                value = rows;
            } else if (value instanceof LocaleString) {
                value = copy((LocaleString) value);
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            row.put(entry.getKey(), value);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            Object value = entry.getValue();
            DynamicProperty property = type.getProperty(entry.getKey());
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, object);
                for (Map<String, Object> entryRow : (List<Map<String, Object>>) value) {
                    rows.add(toObject(itemType, entryRow));
                }
                value = rows;
            } else if (value instanceof List) {
                continue;
            } else if (value instanceof LocaleString) {
                value = copy((LocaleString) value);
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            object.rawValues().put(entry.getKey(), value);
        }
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }

    private static LocaleString copy(LocaleString value) {
        OrmLocaleValue copy = new OrmLocaleValue();
        copy.putAll(value);
        return copy;
    }

    /** Sorts rows by an order-by text such as "employee,startdate desc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(QFilter.valueOf(a.get(path)), QFilter.valueOf(b.get(path)));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        Collections.sort(rows, comparator);
    }
}
