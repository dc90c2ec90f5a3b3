// Stand-in for the host platform's query filter, evaluated in memory against rows.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds one test of a property against a value, plus further filters joined by and/or that are
 * applied strictly left to right, so a.and(b).or(c) means (a and b) or c. A property path through
 * entry rows gives one value per row, and the test passes if any of those values matches. A
 * property made only of digits is compared as a literal: in "1 != 1" the actual value "1" and the
 * expected value 1 compare equal as numbers, so != fails for every row. Null and the empty string
 * count as equal. Values are compared as numbers when both parse as numbers, then as dates, then
 * as values of the same Comparable class, and otherwise as text. A filter travels as Base64 Java
 * serialization.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern EXPRESSION = Pattern.compile(
        "^\\s*(\\S+)\\s*(not in|in|like|is not null|is null|!=|<>|>=|<=|=|>|<)\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);

    private final String property;

    private final String cp;

    private Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Parses a simple expression such as "1 != 1" or "status = 'C'"; ? takes the next param. */
    public static QFilter of(String expression, Object... params) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expression);
        }
        String text = matcher.group(3);
        Object value;
        if ("?".equals(text)) {
            value = params[0];
        } else if (text.startsWith("'") && text.endsWith("'")) {
            value = text.substring(1, text.length() - 1);
        } else if (text.isEmpty()) {
            value = null;
        } else {
            value = new BigDecimal(text);
        }
        return new QFilter(matcher.group(1), matcher.group(2), value);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the row passes this filter and the filters joined to it, taken left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> actuals = new ArrayList<>();
        if (property.matches("\\d+")) {
            actuals.add(property);
        } else {
            collect(row, property, actuals);
        }
        for (Object actual : actuals) {
            if (match(valueOf(actual))) {
                return true;
            }
        }
        return false;
    }

    /** The values of a dotted path; a path through entry rows gives one value a row. */
    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) current).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject row = (DynamicObject) current;
        int dot = path.indexOf('.');
        if (dot < 0 || row.rawValues().containsKey(path)) {
            out.add(row.get(path));
            return;
        }
        Object head = row.get(path.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            collect(head, path.substring(dot + 1), out);
        } else {
            out.add(row.get(path));
        }
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case ">":
                return actual != null && compare(actual, valueOf(value)) > 0;
            case ">=":
                return actual != null && compare(actual, valueOf(value)) >= 0;
            case "<":
                return actual != null && compare(actual, valueOf(value)) < 0;
            case "<=":
                return actual != null && compare(actual, valueOf(value)) <= 0;
            case "like":
                return actual != null && actual.toString().matches(
                    ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("Unsupported operator " + cp);
        }
    }

    private boolean in(Object actual) {
        if (value == null) {
            return false;
        }
        if (value instanceof Collection) {
            for (Object one : (Collection<?>) value) {
                if (equal(actual, one)) {
                    return true;
                }
            }
            return false;
        }
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                if (equal(actual, Array.get(value, i))) {
                    return true;
                }
            }
            return false;
        }
        return equal(actual, value);
    }

    private static boolean equal(Object actual, Object expected) {
        expected = valueOf(expected);
        if (actual == null || expected == null) {
            return (actual == null || "".equals(actual)) && (expected == null || "".equals(expected));
        }
        return compare(actual, expected) == 0;
    }

    /** The comparable form of a value: rows by id, flags as "1"/"0", localized text by its text. */
    public static Object valueOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.toString();
    }
}
