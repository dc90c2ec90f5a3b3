// Stand-in for the HR base app's typed page cache over a view's page cache (values kept as JSON strings).
package kd.hr.hbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

public class HRPageCache {

    private final IFormView view;

    public HRPageCache(IFormView view) {
        this.view = view;
    }

    /** The cached value as the type: a String as is, anything else decoded from its JSON; null when absent. */
    public <T> T get(String key, Class<T> type) {
        Object raw = view.getPageCache().get(key);
        if (raw == null || type.isInstance(raw)) {
            return type.cast(raw);
        }
        return SerializationUtils.fromJsonString(raw.toString(), type);
    }
}
