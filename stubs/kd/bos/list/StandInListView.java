// Stand-in for the host platform's list view implementation: a StandInFormView listing one bill form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInFormView;

public class StandInListView extends StandInFormView implements IListView {

    private final String billFormId;

    public StandInListView(String pageId, String billFormId) {
        super(pageId, new FormShowParameter(), null);
        this.billFormId = billFormId;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }
}
