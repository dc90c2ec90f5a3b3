// Stand-in for the HR base app's data service of one entity: reads and writes the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Reads and writes one entity's rows in the in-memory DataStore. A select list only trims the
 * returned rows to the named top-level properties plus id. The queryOriginal methods build flat
 * rows of a new type named after the entity, with references reduced to their pk. When the list
 * names a field of an entry, such as "number,entry.amount", each entry row becomes its own flat
 * row and the head values repeat on every one. Every write ends in DataStore.save, so update and
 * save do the same thing.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    // ---- whole rows ----

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = DataStore.load(entityName, filters, orderBy);
        if (selectFields != null && !selectFields.trim().isEmpty()) {
            // only the selected names (and id) are read
            Set<String> heads = new HashSet<>(Collections.singleton("id"));
            for (String name : selectFields.split(",")) {
                heads.add(name.trim().split("\\.")[0]);
            }
            rows.forEach(row -> row.rawValues().keySet().retainAll(heads));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * selectFields is ignored here, so the whole stored row comes back.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return loadOne(pk);
    }

    public DynamicObject queryOne(Object pk) {
        return loadOne(pk);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy);
    }

    public DynamicObject[] load(QFilter[] filters, String orderBy) {
        return query(null, filters, orderBy);
    }

    public DynamicObject loadOne(Object pk) {
        return DataStore.find(entityName, DataStore.toId(pk));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne(null, new QFilter[]{filter});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(String entity, QFilter[] filters) {
        return new HRBaseServiceHelper(entity).query(null, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query(null, new QFilter[]{new QFilter("id", "in", pks)}, null);
    }

    // ---- flat rows: the selected names as keys, references as ids ----

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        for (String name : selectFields.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        if (!names.contains("id")) {
            names.add(0, "id");
        }
        DynamicObjectType flatType = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(flatType, null);
        for (DynamicObject row : DataStore.load(entityName, filters, orderBy)) {
            String entryName = entryOf(row, names);
            List<DynamicObject> entryRows = entryName == null ? Arrays.asList((DynamicObject) null)
                : row.getDynamicObjectCollection(entryName);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject flat = new DynamicObject(flatType);
                for (String name : names) {
                    Object value = entryName != null && name.startsWith(entryName + ".")
                        ? entryRow.get(name.substring(entryName.length() + 1)) : row.get(name);
                    flat.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(flat);
            }
        }
        return result;
    }

    private static String entryOf(DynamicObject row, List<String> names) {
        for (String name : names) {
            int dot = name.indexOf('.');
            if (dot > 0 && row.getDynamicObjectType().getProperty(name.substring(0, dot)) instanceof EntryProp) {
                return name.substring(0, dot);
            }
        }
        return null;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    // ---- writes ----

    public Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DataStore.save(row);
        }
        return Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
    }

    public Object saveOne(DynamicObject row) {
        DataStore.save(row);
        return row.getPkValue();
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void updateOne(DynamicObject row) {
        DataStore.save(row);
    }

    public int deleteByFilter(QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
