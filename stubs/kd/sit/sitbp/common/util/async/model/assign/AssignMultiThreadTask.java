// Stand-in for the sitbp base app's AssignMultiThreadTask: data assigned in batches, queried and handled on worker pools, merged into finalResult.
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import com.google.common.collect.Lists;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public abstract class AssignMultiThreadTask<T> {

    private static final Log LOGGER = LogFactory.getLog(AssignMultiThreadTask.class);

    private static final String DEFAULT_KEY = "defaultData";

    /** End status given to afterHandleDataBatch: every batch ran. */
    private static final int STATUS_FINISHED = 0;

    /** End status given to afterHandleDataBatch: a batch threw. */
    private static final int STATUS_ERROR = 1;

    protected ProcessHandler processHandler = ProcessHandler.DEFAULT;

    protected final BatchResult<T> finalResult = new BatchResult<>(true, new ArrayList<>());

    /** Assigned chunks in the order they were added: key and the raw items of one batch. */
    private final List<Map.Entry<String, List<?>>> chunks = new ArrayList<>();

    public void addData(int batchSize, List<?> data) {
        addData(DEFAULT_KEY, batchSize, data);
    }

    public void addData(String key, int batchSize, List<?> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        for (List<?> part : Lists.partition(data, Math.max(1, batchSize))) {
            chunks.add(Map.entry(key, new ArrayList<>(part)));
        }
    }

    protected BaseResult<?> beforePrepareDataBatch() {
        return BaseResult.success(null);
    }

    protected abstract ProcessHandler openProcessHandler();

    protected abstract List<T> queryData(String key, List<?> data);

    protected abstract BatchResult<T> handleData(DataBatch<T> dataBatch);

    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("status", status);
        return result;
    }

    /** Closes the progress bar and reports the merged result. */
    protected BaseResult<T> afterHandleDataBatch(int status) {
        processHandler.close(closeParams(status));
        return new BaseResult<>(finalResult.isSuccess(), finalResult.getStatus(), finalResult.getMessage(), null);
    }

    public BatchResult<T> getFinalResult() {
        return finalResult;
    }

    /**
     * The whole run: before-prepare, the process handler, per batch queryData on the prepare pool
     * then handleData on the handle pool, the batch results merged in batch order, then after-handle.
     */
    public final BatchResult<T> run(ExecutorService preparePool, ExecutorService handlePool) {
        BaseResult<?> before = beforePrepareDataBatch();
        if (!before.isSuccess()) {
            finalResult.ofSuccess(false).ofStatus(before.getStatus()).ofMessage(before.getMessage());
            return finalResult;
        }
        processHandler = openProcessHandler();
        List<CompletableFuture<BatchResult<T>>> futures = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            String key = chunks.get(i).getKey();
            List<?> items = chunks.get(i).getValue();
            int batchIndex = i;
            futures.add(CompletableFuture
                    .supplyAsync(() -> queryData(key, items), preparePool)
                    .thenApplyAsync(list -> {
                        AssignDataBatch<T> batch = new AssignDataBatch<>(key, batchIndex, 0);
                        batch.setDataList(list);
                        return handleData(batch);
                    }, handlePool));
        }
        int status = STATUS_FINISHED;
        for (int i = 0; i < futures.size(); i++) {
            try {
                BatchResult<T> batchResult = futures.get(i).join();
                if (batchResult != null) {
                    finalResult.merge(batchResult);
                }
            } catch (RuntimeException e) {
                LOGGER.error("batch " + i + " of the task failed", e);
                Throwable cause = e.getCause() == null ? e : e.getCause();
                finalResult.ofSuccess(false).ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(cause.getMessage());
                status = STATUS_ERROR;
            }
            processHandler.progress(i + 1, futures.size());
        }
        afterHandleDataBatch(status);
        return finalResult;
    }
}
