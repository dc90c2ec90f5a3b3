// Stand-in for the sitbp base app's BatchResult: success items and failed items of a batch; isSuccess is the whole batch's flag.
package kd.sit.sitbp.common.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.sit.sitbp.common.enums.RefResultEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;

public class BatchResult<T> extends BaseResult<T> {

    private static final long serialVersionUID = 1L;

    private final List<T> successResult;
    private final List<ResultItem<T>> failResult;

    public BatchResult(boolean success, List<T> successResult) {
        ofSuccess(success).ofStatus(success ? ResultStatusEnum.INFO.getCode() : ResultStatusEnum.ERROR.getCode());
        this.successResult = successResult == null ? new ArrayList<>() : new ArrayList<>(successResult);
        this.failResult = new ArrayList<>();
    }

    public BatchResult(List<T> successResult, List<ResultItem<T>> failResult) {
        this.successResult = successResult == null ? new ArrayList<>() : successResult;
        this.failResult = failResult == null ? new ArrayList<>() : failResult;
    }

    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<T> successResult() {
        return successResult;
    }

    public void addSuccessResult(T item) {
        successResult.add(item);
    }

    public void addFailItem(T item, String message) {
        failResult.add(new ResultItem<>(item, message, ResultStatusEnum.ERROR.getCode()));
    }

    public void addFailItem(T item, RefResultEnum reason, Object... args) {
        failResult.add(new ResultItem<>(item, MessageFormat.format(reason.getMessage(), args), reason.getStatus()));
    }

    public void addFailResult(List<T> items, String message, int status) {
        for (T item : items) {
            failResult.add(new ResultItem<>(item, message, status));
        }
    }

    /** Adds the item of a single result to the success or the fail side, as the result says. */
    public void addBaseResult(BaseResult<T> result) {
        if (result.isSuccess()) {
            successResult.add(result.getData());
        } else {
            failResult.add(new ResultItem<>(result.getData(), result.getMessage(), result.getStatus()));
        }
    }

    /** Moves an item (compared by identity) from the success side to the fail side with a message. */
    public void successItemToFail(T item, String message) {
        successResult.removeIf(ele -> ele == item);
        addFailItem(item, message);
    }

    public List<T> getFailResult() {
        return failResult.stream().map(ResultItem::getData).collect(Collectors.toList());
    }

    public List<ResultItem<T>> getFailResultOriginal() {
        return failResult;
    }

    /** Merges a batch into this one: its items join the lists, its failure fails this whole result. */
    public void merge(BatchResult<T> other) {
        successResult.addAll(other.getSuccessResult());
        failResult.addAll(other.getFailResultOriginal());
        if (!other.isSuccess()) {
            ofSuccess(false).ofStatus(other.getStatus()).ofMessage(other.getMessage());
        }
    }
}
