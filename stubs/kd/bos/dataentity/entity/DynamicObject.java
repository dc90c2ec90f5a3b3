// Stand-in for the host platform's DynamicObject: values kept by property name, references read back as rows.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                Object value = ((DynamicProperty) property).defaultValue();
                if (property instanceof EntryProp) {
                    value = new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType(), this);
                }
                values.put(property.getName(), value);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /**
     * The stub reads the key from the value named id and gives 0L when there is none, while the
     * platform's DynamicObject takes it from its type's primary-key property.
     */
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /** The raw value as kept: a reference may still be a bare id. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolve(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        if (!values.containsKey(head)) {
            return null;
        }
        Object value = resolve(head);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(rest);
        }
        if ("id".equals(rest) && values.get(head) != null && !(value instanceof DynamicObjectCollection)) {
            return DataStore.toId(values.get(head));
        }
        return null;
    }

    private Object resolve(String name) {
        Object value = values.get(name);
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            DynamicObject row = DataStore.find(((BasedataProp) property).getBaseEntityId(), DataStore.toId(value));
            if (row != null) {
                values.put(name, row);
            }
            return row;
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        values.put(name, property == null ? value : property.convert(value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null && values.get(name) != null) {
            value = values.get(name);
        }
        Long id = DataStore.toId(value);
        return id == null ? 0L : id;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicProperty property = type == null ? null : type.getProperty(name);
            DynamicObjectCollection rows = new DynamicObjectCollection(property instanceof EntryProp
                ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : null, this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    /** Names with values in this object, in the order they were first set. */
    public Map<String, Object> rawValues() {
        return values;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
