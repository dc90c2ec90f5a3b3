// Stand-in for the host platform's dynamic property: a plain named value of a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /** The value a new object holds before anything is set. */
    public Object defaultValue() {
        return null;
    }

    /** Converts a value being set to the form this property keeps. */
    public Object convert(Object value) {
        return value;
    }
}
