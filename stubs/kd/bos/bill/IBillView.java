// Stand-in for the host platform's bill (edit) view: a form view that knows its bill entity.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    String getEntityId();
}
