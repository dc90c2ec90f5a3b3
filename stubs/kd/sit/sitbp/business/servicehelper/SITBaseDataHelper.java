// Stand-in for the sitbp base-data helper: compares a field of two rows.
package kd.sit.sitbp.business.servicehelper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class SITBaseDataHelper {

    private SITBaseDataHelper() {
    }

    /** Whether the field holds the same value on both rows. */
    public static boolean fieldIsEqual(DynamicObject first, DynamicObject second, String field) {
        return valueEquals(first.get(field), second.get(field));
    }

    /** As fieldIsEqual, the field described by its property. */
    public static boolean fieldIsEqual(DynamicObject first, DynamicObject second, String field, DynamicProperty property) {
        return fieldIsEqual(first, second, property.getName());
    }

    /** References compare by id, numbers by value, dates by time; null equals an empty string. */
    private static boolean valueEquals(Object first, Object second) {
        Object a = normalize(first);
        Object b = normalize(second);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : new BigDecimal(pk.toString());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        return value;
    }
}
