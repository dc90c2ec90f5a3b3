// Stand-in for the host platform's form view: parameters, model, controls, page cache, notifications and shown forms.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> T getControl(String key);

    IPageCache getPageCache();

    IFormView getViewNoPlugin(String pageId);

    void updateView(String key);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);
}
