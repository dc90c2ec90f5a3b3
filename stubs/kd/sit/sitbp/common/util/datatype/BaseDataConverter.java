// Stand-in for the sitbp value converter: turns a value (number, text, date, row, collection) into the asked type.
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataConverter {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};

    private BaseDataConverter() {
    }

    /** Null stays null; a row converts as its id; a list gets the value's elements (or the value alone). */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || type.isInstance(value) && !List.class.equals(type)) {
            return (T) value;
        }
        String text = String.valueOf(value).trim();
        if (String.class.equals(type)) {
            return (T) text;
        }
        if (Long.class.equals(type)) {
            return (T) (Long) (value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValue());
        }
        if (Date.class.equals(type)) {
            return (T) toDate(value, text);
        }
        if (List.class.equals(type)) {
            return (T) toList(value);
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    private static Date toDate(Object value, String text) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (text.isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }

    private static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) value));
        }
        List<Object> list = new ArrayList<>(1);
        list.add(value);
        return list;
    }
}
