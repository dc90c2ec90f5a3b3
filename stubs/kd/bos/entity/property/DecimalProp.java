// Stand-in for the host platform's decimal property, with its scale.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private final int scale;

    public DecimalProp(String name, int scale) {
        super(name, "decimal");
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    @Override
    public Object defaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value == null ? BigDecimal.ZERO : value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
