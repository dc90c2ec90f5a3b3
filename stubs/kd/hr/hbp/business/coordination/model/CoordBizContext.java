// Stand-in for the HR base app's coordination context: custom params and the save handlers of each stage.
package kd.hr.hbp.business.coordination.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.coordination.api.ext.CoordBizSaveHandler;

public class CoordBizContext {

    public enum CoordBizStage {
        BEFORE_OPERATE, BEGIN_OPERATE, END_OPERATE, AFTER_OPERATE
    }

    private final Map<String, Object> customParams = new HashMap<>();
    private final Map<CoordBizStage, List<CoordBizSaveHandler>> handlers = new EnumMap<>(CoordBizStage.class);

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Object getCustomParam(String key, Object defaultValue) {
        return customParams.getOrDefault(key, defaultValue);
    }

    public void addHandler(CoordBizStage stage, CoordBizSaveHandler handler) {
        handlers.computeIfAbsent(stage, k -> new ArrayList<>()).add(handler);
    }

    /** The handlers registered for the stage, in registration order (empty when none). */
    public List<CoordBizSaveHandler> handlersOf(CoordBizStage stage) {
        return new ArrayList<>(handlers.getOrDefault(stage, new ArrayList<>()));
    }
}
