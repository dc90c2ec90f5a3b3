// Stand-in for the sitbp base app's BizServiceFactory: looks services up by name, else by ServiceLoader.
package kd.sit.sitbp.common.util;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.sit.sitbp.business.watch.SitWatchDogService;

public final class BizServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("sitWatchDogService", new SitWatchDogService());
    }

    private BizServiceFactory() {
    }

    public static <T> T lookupV2(Class<T> type, String name) {
        Object service = SERVICES.get(name);
        if (type.isInstance(service)) {
            return type.cast(service);
        }
        Iterator<T> it = ServiceLoader.load(type).iterator();
        if (it.hasNext()) {
            T found = it.next();
            SERVICES.put(name, found);
            return found;
        }
        throw new IllegalStateException("no service " + name + " of " + type.getName());
    }
}
