// Stand-in for the sitbp base app's TaxTaskInitLock: marks a tax task as initialising under a uuid; unlock by that uuid ends the initialisation.
package kd.sit.sitbp.business.watch.lock;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.WatchDogService;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.util.BizServiceFactory;

public final class TaxTaskInitLock {

    private static final WatchDogService WATCH_DOG = BizServiceFactory.lookupV2(WatchDogService.class, "sitWatchDogService");

    private TaxTaskInitLock() {
    }

    public static String getLockUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Locks the task for initialisation: status INITIALIZING, the uuid and this node's flag. Fails
     * when another uuid holds it from a live node.
     */
    public static synchronized boolean lock(Long taxTaskId, String lockUuid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject task = helper.loadOne(taxTaskId);
        if (task == null) {
            return false;
        }
        String holder = task.getString("lockuuid");
        if (holder != null && !holder.isEmpty() && !holder.equals(lockUuid) && WATCH_DOG.isAlive(task.getLong("watchdog"))) {
            return false;
        }
        task.set("taskstatus", TaxTaskStatusEnum.INITIALIZING.getCode());
        task.set("lockuuid", lockUuid);
        task.set("watchdog", WATCH_DOG.flag());
        helper.updateOne(task);
        return true;
    }

    /** Ends the initialisation held by the uuid: status INIT_FINISH, uuid and flag cleared. */
    public static synchronized boolean unlock(Long taxTaskId, String lockUuid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject task = helper.loadOne(taxTaskId);
        if (task == null || !lockUuid.equals(task.getString("lockuuid"))) {
            return false;
        }
        task.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());
        task.set("lockuuid", null);
        task.set("watchdog", 0L);
        helper.updateOne(task);
        return true;
    }
}
