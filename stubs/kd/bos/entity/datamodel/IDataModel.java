// Stand-in for the host platform's form data model: the form's data entity and its entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getEntryRowEntity(String entryKey, int row);
}
