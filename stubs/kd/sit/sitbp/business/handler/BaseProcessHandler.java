// Stand-in for the sitbp base app's BaseProcessHandler: shows the progress form and keeps the progress in the view's page cache.
package kd.sit.sitbp.business.handler;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sit.sitbp.common.api.ProcessHandler;

public class BaseProcessHandler implements ProcessHandler {

    private static final String CACHE_PREFIX = "processhandler.";

    private IPageCache pageCache;

    @Override
    public void open(IFormView view, String caption, Map<String, Object> cond) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("caption", caption);
        cond.forEach(parameter::setCustomParam);
        view.showForm(parameter);
        pageCache = view.getPageCache();
        pageCache.put(CACHE_PREFIX + "caption", caption);
        pageCache.put(CACHE_PREFIX + "status", "open");
    }

    @Override
    public void progress(int finished, int total) {
        if (pageCache != null) {
            pageCache.put(CACHE_PREFIX + "progress", finished + "/" + total);
        }
    }

    @Override
    public void close(Map<String, Object> params) {
        if (pageCache == null) {
            return;
        }
        pageCache.put(CACHE_PREFIX + "status", "closed");
        params.forEach((key, value) -> pageCache.put(CACHE_PREFIX + key, String.valueOf(value)));
    }
}
