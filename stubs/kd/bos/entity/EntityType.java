// Stand-in for the host platform's entity metadata, read from the schema files by EntityMetadataCache.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private boolean history;

    private String table;

    public EntityType(String name) {
        super(name);
        this.table = name;
    }

    /** Has boid / iscurrentversion: a saved row gets boid = id when boid is 0. */
    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    /** The table whose rows this entity reads and writes (entities may share one). */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /** Every field by name, the fields of entries included. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
            if (property instanceof EntryProp) {
                for (IDataEntityProperty entryField : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    fields.put(entryField.getName(), entryField);
                }
            }
        }
        return fields;
    }
}
