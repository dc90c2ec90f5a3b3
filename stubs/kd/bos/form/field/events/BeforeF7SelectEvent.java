// Stand-in for the host platform's before-F7-select event: the show parameter of the picker list, the entry row and the cancel flag.
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {

    private final FormShowParameter formShowParameter;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(FormShowParameter formShowParameter, int row) {
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
