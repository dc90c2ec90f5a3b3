// Stand-in for the host platform's list view: a form view that knows the bill form it lists.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();
}
