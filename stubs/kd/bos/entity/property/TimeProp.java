// Stand-in for the host platform's time-of-day property.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public TimeProp(String name) {
        super(name, "time");
    }
}
