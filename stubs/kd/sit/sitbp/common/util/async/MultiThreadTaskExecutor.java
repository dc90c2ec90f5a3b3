// Stand-in for the sitbp base app's MultiThreadTaskExecutor: runs an assigned-data task on the given pools, waiting unless async.
package kd.sit.sitbp.common.util.async;

import java.util.concurrent.ExecutorService;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

public final class MultiThreadTaskExecutor {

    private static final Log LOGGER = LogFactory.getLog(MultiThreadTaskExecutor.class);

    private MultiThreadTaskExecutor() {
    }

    /**
     * With async false the call returns the finished result; with async true the run goes on in
     * its own thread and the returned result fills as the batches finish.
     */
    public static <T> BatchResult<T> execute(AssignMultiThreadTask<T> task, boolean async,
                                             ExecutorService preparePool, ExecutorService handlePool) {
        if (!async) {
            return task.run(preparePool, handlePool);
        }
        Thread runner = new Thread(() -> {
            try {
                task.run(preparePool, handlePool);
            } catch (RuntimeException e) {
                LOGGER.error("async task failed", e);
                task.getFinalResult().ofSuccess(false).ofMessage(e.getMessage());
            }
        }, "sit-async-task-" + task.getClass().getSimpleName());
        runner.setDaemon(true);
        runner.start();
        return task.getFinalResult();
    }
}
