// Stand-in for the sitbp base app's AssignDataBatch: a batch of an assigned-data task (key, index, offset in the key's data, items).
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.ArrayList;
import java.util.List;

import kd.sit.sitbp.common.api.DataBatch;

public class AssignDataBatch<T> implements DataBatch<T> {

    private final String dataKey;
    private final int batchIndex;
    private List<T> dataList = new ArrayList<>();

    /** The offset (of the batch in its key's data) is not kept: nothing reads it. */
    public AssignDataBatch(String dataKey, int batchIndex, int offset) {
        this.dataKey = dataKey;
        this.batchIndex = batchIndex;
    }

    @Override
    public String getDataKey() {
        return dataKey;
    }

    @Override
    public int getBatchIndex() {
        return batchIndex;
    }

    @Override
    public List<T> getDataList() {
        return dataList;
    }

    public void setDataList(List<T> dataList) {
        this.dataList = dataList == null ? new ArrayList<>() : new ArrayList<>(dataList);
    }
}
