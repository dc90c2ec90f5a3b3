// Stand-in for the host platform's form view implementation: a plain in-memory view whose notifications and shown forms can be read back.
package kd.bos.form;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.StandInDataModel;
import kd.bos.mvc.cache.PageCache;

/**
 * Nothing reaches a user here: notifications, confirms, shown forms and view updates are only
 * recorded in lists, and no confirm callback ever fires, while the platform's view sends these to
 * the client.
 */
public class StandInFormView implements IFormView {

    /** A confirm dialog as it was asked for. */
    public record Confirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes,
                          ConfirmCallBackListener listener) {
    }

    /** Every view created, by page id, so getViewNoPlugin finds the views of a session. */
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    private final String pageId;
    private final FormShowParameter formShowParameter;
    private final StandInDataModel model;
    private final Map<String, Object> controls = new ConcurrentHashMap<>();

    private final List<String> errorNotifications = new CopyOnWriteArrayList<>();
    private final List<String> tipNotifications = new CopyOnWriteArrayList<>();
    private final List<Confirm> confirms = new CopyOnWriteArrayList<>();
    private final List<FormShowParameter> shownForms = new CopyOnWriteArrayList<>();
    private final List<String> updatedKeys = new CopyOnWriteArrayList<>();

    public StandInFormView() {
        this(UUID.randomUUID().toString(), new FormShowParameter(), null);
    }

    public StandInFormView(String pageId) {
        this(pageId, new FormShowParameter(), null);
    }

    public StandInFormView(String pageId, FormShowParameter formShowParameter, DynamicObject dataEntity) {
        this.pageId = pageId;
        this.formShowParameter = formShowParameter;
        this.model = new StandInDataModel(dataEntity);
        VIEWS.put(pageId, this);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    /** A view onto the shared page cache of this page id (see PageCache). */
    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    /**
     * Only views built by this class in this JVM are found, and a null or unknown page id gives
     * null.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, confirmTypes, listener));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
