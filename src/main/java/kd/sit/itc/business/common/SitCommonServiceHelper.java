/*
 * Common helpers of the app. setDynamicObj resolves a base data value handed in by an outside
 * system to the base data row itself: the value may be a row, a bare id, or the map a row becomes
 * after a JSON round trip.
 */
package kd.sit.itc.business.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SitCommonServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SitCommonServiceHelper.class);

    private SitCommonServiceHelper() {
    }

    /**
     * 根据传入信息获取基础资料对象
     *
     * @param target     要赋值的对象
     * @param info       传入信息
     * @param key        基础资料字段
     * @param baseEntity 基础资料实体
     * @return the baseEntity row whose id the value carries; null when there is none
     */
    public static DynamicObject setDynamicObj(DynamicObject target, Map<String, Object> info, String key, String baseEntity) {
        if (info == null) {
            return null;
        }
        Long id = toId(info.get(key));
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject row = new HRBaseServiceHelper(baseEntity).loadOne(id);
        if (row == null) {
            LOGGER.info("setDynamicObj: no {} with id {} for field {} of {}", baseEntity, id, key,
                    target == null ? null : target.getDataEntityType().getName());
        }
        return row;
    }

    private static Long toId(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return toId(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Map) {
            Object id = ((Map<?, ?>) value).get("id");
            return id == null ? null : toId(id);
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(str);
        } catch (NumberFormatException e) {
            LOGGER.warn("setDynamicObj: not an id: " + str);
            return null;
        }
    }
}
