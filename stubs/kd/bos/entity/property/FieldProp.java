// Stand-in for the host platform's field property: a plain field of a kind (text, long, int, boolean, localized text).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class FieldProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final String kind;

    private boolean mustInput;

    public FieldProp(String name, String kind) {
        super(name);
        this.kind = kind;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public Object defaultValue() {
        switch (kind) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    @Override
    public Object convert(Object value) {
        if (value == null) {
            return defaultValue();
        }
        switch (kind) {
            case "long":
                return DataStore.toId(value);
            case "int":
                Long number = DataStore.toId(value);
                return number == null ? null : number.intValue();
            case "boolean":
                return value instanceof Boolean ? value
                    : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "localetext":
                OrmLocaleValue localeValue = new OrmLocaleValue();
                if (value instanceof LocaleString) {
                    localeValue.putAll((LocaleString) value);
                } else {
                    localeValue.setLocaleValue_zh_CN(value.toString());
                }
                return localeValue;
            case "text":
                return value instanceof BigDecimal || value instanceof Number || value instanceof Boolean
                    ? (value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString()) : value;
            default:
                return value;
        }
    }
}
