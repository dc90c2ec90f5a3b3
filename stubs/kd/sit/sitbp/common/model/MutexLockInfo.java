// Stand-in for the sitbp base app's MutexLockInfo: who holds the network mutex of a data row, for which operation.
package kd.sit.sitbp.common.model;

import java.util.Date;

public class MutexLockInfo {

    private final String dataId;
    private final String opKey;
    private final String userId;

    public MutexLockInfo(String entityNumber, String dataId, String opKey, String userId, Date lockTime) {
        this.dataId = dataId;
        this.opKey = opKey;
        this.userId = userId;
    }

    public String getDataId() {
        return dataId;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getUserId() {
        return userId;
    }
}
