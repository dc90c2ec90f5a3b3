// Stand-in for the host platform's reference (base data) property: holds a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

public class BasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    private boolean mustInput;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject || value == null) {
            return value;
        }
        Long id = DataStore.toId(value);
        return id == null || id == 0L ? null : id;
    }
}
