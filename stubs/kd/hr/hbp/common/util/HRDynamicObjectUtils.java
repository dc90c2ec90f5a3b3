// Stand-in for the HR base app's DynamicObject utilities.
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;

public class HRDynamicObjectUtils {

    /**
     * Copies every value of source onto target (id included, references as kept). Entry rows are copied
     * into new rows of the target's entry type; entries the target's type lacks are left out.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> entry : source.rawValues().entrySet()) {
            String name = entry.getKey();
            if (!(entry.getValue() instanceof DynamicObjectCollection)) {
                target.set(name, entry.getValue());
                continue;
            }
            if (target.getDynamicObjectType() == null
                    || !(target.getDynamicObjectType().getProperty(name) instanceof EntryProp)) {
                continue;
            }
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
            targetRows.clear();
            for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                copy(row, targetRows.addNew());
            }
        }
    }
}
