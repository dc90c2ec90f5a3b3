// Stand-in for the host platform's operation error of one row, with the row's index in the input.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final String message;

    private final Object pkValue;

    private final int dataEntityIndex;

    public OperateErrorInfo(String message, Object pkValue, int dataEntityIndex) {
        this.message = message;
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
