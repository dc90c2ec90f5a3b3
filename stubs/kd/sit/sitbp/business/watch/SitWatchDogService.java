// Stand-in for the sitbp base app's watchdog service: this node's flag; rows of registered entities left by a dead node are removed.
package kd.sit.sitbp.business.watch;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.WatchDogService;

public class SitWatchDogService implements WatchDogService {

    /** One flag per JVM: a node that restarts gets a new one, so its old rows count as dead. */
    private static final long NODE_FLAG = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;

    @Override
    public void registerWatchObject(String entityNumber, String flagField) {
        // rows stamped by a node that is gone hold their lock for nobody; unstamped rows stay
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        List<Long> dead = new ArrayList<>();
        for (DynamicObject row : helper.query("id," + flagField, new QFilter[0])) {
            long flag = row.getLong(flagField);
            if (flag != 0L && !isAlive(flag)) {
                dead.add(row.getLong("id"));
            }
        }
        if (!dead.isEmpty()) {
            helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", dead)});
        }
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
