// Stand-in for the sitbp base app's BizServiceFactory: looks services up by name.
package kd.sit.sitbp.common.util;

import java.util.Map;

import kd.sit.sitbp.business.watch.SitWatchDogService;

public final class BizServiceFactory {

    private static final Map<String, Object> SERVICES = Map.of("sitWatchDogService", new SitWatchDogService());

    private BizServiceFactory() {
    }

    public static <T> T lookupV2(Class<T> type, String name) {
        return type.cast(SERVICES.get(name));
    }
}
