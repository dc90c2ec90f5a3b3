// Stand-in for the sitbp base app's SITThreadPoolFactory: the worker pools of the tax task and import jobs.
package kd.sit.sitbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class SITThreadPoolFactory {

    private static final ExecutorService TAXTASK_PREPARE = newPool("sit-taxtask-prepare");
    private static final ExecutorService TAXTASK_HANDDATA = newPool("sit-taxtask-handdata");
    private static final ExecutorService IMPORT_PREPARE = newPool("sit-import-prepare");
    private static final ExecutorService IMPORT_HANDDATA = newPool("sit-import-handdata");

    private SITThreadPoolFactory() {
    }

    public static ExecutorService getTaxtaskPrepareThreadPool() {
        return TAXTASK_PREPARE;
    }

    public static ExecutorService getTaxtaskHanddataThreadPool() {
        return TAXTASK_HANDDATA;
    }

    public static ExecutorService getImportPrepareThreadPool() {
        return IMPORT_PREPARE;
    }

    public static ExecutorService getImportHanddataThreadPool() {
        return IMPORT_HANDDATA;
    }

    private static ExecutorService newPool(String name) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
