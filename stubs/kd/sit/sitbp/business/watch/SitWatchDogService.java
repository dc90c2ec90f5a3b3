// Stand-in for the sitbp base app's watchdog service: this node's flag; rows of registered entities left by a dead node are removed.
package kd.sit.sitbp.business.watch;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.WatchDogService;

public class SitWatchDogService implements WatchDogService {

    /** One flag per JVM: a node that restarts gets a new one, so its old rows count as dead. */
    private static final long NODE_FLAG = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;

    private final Map<String, String> watchObjects = new ConcurrentHashMap<>();

    @Override
    public void registerWatchObject(String entityNumber, String flagField) {
        watchObjects.put(entityNumber, flagField);
        // rows stamped by a node that is gone hold their lock for nobody
        new HRBaseServiceHelper(entityNumber).deleteByFilter(new QFilter[]{
                new QFilter(flagField, "!=", 0L).and(new QFilter(flagField, "!=", NODE_FLAG))});
    }

    @Override
    public long flag() {
        return NODE_FLAG;
    }

    @Override
    public boolean isAlive(long flag) {
        return flag == NODE_FLAG;
    }
}
