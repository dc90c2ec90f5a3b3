// Stand-in for the sitbp base app's BaseResult: success flag, status code, message and data of one call.
package kd.sit.sitbp.common.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.sit.sitbp.common.enums.ResultStatusEnum;

public class BaseResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private int status;
    private String message;
    private T data;

    public BaseResult() {
        this(true, ResultStatusEnum.INFO.getCode(), null, null);
    }

    public BaseResult(boolean success, int status, String message, T data) {
        this.success = success;
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, ResultStatusEnum.INFO.getCode(), null, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, ResultStatusEnum.ERROR.getCode(), message, null);
    }

    /** The map form of a result, as the services return it: success, status, message, data. */
    public static Map<String, Object> packageResult(boolean success, int status, String message, Object data) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", success);
        result.put("status", status);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    public BaseResult<T> ofSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public BaseResult<T> ofStatus(int status) {
        this.status = status;
        return this;
    }

    public BaseResult<T> ofMessage(String message) {
        this.message = message;
        return this;
    }

    public BaseResult<T> ofData(T data) {
        this.data = data;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
