// Stand-in for the host platform's date field control: its must-input flag.
package kd.bos.form.field;

public class DateEdit {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
