// Stand-in for the host platform's form data model implementation: wraps one data entity in memory.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class StandInDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public StandInDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The row at the given index of the entry, or null when the index is outside the entry. */
    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        if (rows == null || row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row);
    }
}
