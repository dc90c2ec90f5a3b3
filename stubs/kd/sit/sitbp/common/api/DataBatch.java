// Stand-in for the sitbp base app's DataBatch: one batch of a multi-thread task (key, index, items).
package kd.sit.sitbp.common.api;

import java.util.List;

public interface DataBatch<T> {

    String getDataKey();

    int getBatchIndex();

    List<T> getDataList();
}
