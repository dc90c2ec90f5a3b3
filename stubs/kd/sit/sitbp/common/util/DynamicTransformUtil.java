// Stand-in for the sitbp row-to-map utility.
package kd.sit.sitbp.common.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class DynamicTransformUtil {

    private DynamicTransformUtil() {
    }

    /**
     * The row's header fields as a map, without the ignored names. A reference gives "name" (its id) and "name_id",
     * "name_number", "name_name" (the dotted path with '_'). With needKeys, only those keys (and "id") are kept.
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject row, Collection<String> ignoreKeys, Collection<String> needKeys) {
        Map<String, Object> map = new LinkedHashMap<>(32);
        map.put("id", row.getPkValue());
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp || ignoreKeys.contains(name)) {
                continue;
            }
            Object value = row.get(name);
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                map.put(name, ref.getPkValue());
                map.put(name + "_id", ref.getPkValue());
                map.put(name + "_number", ref.get("number"));
                map.put(name + "_name", ref.get("name"));
            } else {
                map.put(name, value);
            }
        }
        if (needKeys != null) {
            map.keySet().removeIf(key -> !"id".equals(key) && !needKeys.contains(key));
        }
        return map;
    }
}
