// Stand-in for the host platform's date / date-time property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DateTimeProp(String name) {
        super(name, "date");
    }
}
