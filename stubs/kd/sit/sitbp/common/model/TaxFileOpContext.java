// Stand-in for the sitbp tax file operation context: the operation's option parameters and the extra-info maps (entity -> key -> row) passed between gatherers and splitters.
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxFileOpContext {

    private final Map<String, String> optionParas = new HashMap<>(8);

    private final Map<String, Map<Long, DynamicObject>> extraInfo = new HashMap<>(8);

    public String getOptionPara(String key) {
        return optionParas.get(key);
    }

    public void setOptionPara(String key, String value) {
        optionParas.put(key, value);
    }

    /** The rows held for the entity, or null when none were added. */
    public Map<Long, DynamicObject> getInfo(String entityNumber) {
        return extraInfo.get(entityNumber);
    }

    /** Holds the map for the entity (the same instance, so later puts show). */
    public void addExtraInfo(String entityNumber, Map<Long, DynamicObject> info) {
        extraInfo.put(entityNumber, info);
    }

    /** Adds the rows under their entity number, keyed by the function. */
    public void addExtraInfo(DynamicObject[] rows, Function<DynamicObject, Long> keyOf) {
        for (DynamicObject row : rows) {
            extraInfo.computeIfAbsent(row.getDynamicObjectType().getName(), key -> new HashMap<>(rows.length))
                    .put(keyOf.apply(row), row);
        }
    }

    public Map<String, Map<Long, DynamicObject>> getExtraInfo() {
        return extraInfo;
    }
}
