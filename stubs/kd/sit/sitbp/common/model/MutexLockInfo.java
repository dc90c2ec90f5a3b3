// Stand-in for the sitbp base app's MutexLockInfo: who holds the network mutex of a data row, for which operation.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.Date;

public class MutexLockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityNumber;
    private final String dataId;
    private final String opKey;
    private final String userId;
    private final Date lockTime;

    public MutexLockInfo(String entityNumber, String dataId, String opKey, String userId, Date lockTime) {
        this.entityNumber = entityNumber;
        this.dataId = dataId;
        this.opKey = opKey;
        this.userId = userId;
        this.lockTime = lockTime;
    }

    public String getEntityNumber() {
        return entityNumber;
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

    public Date getLockTime() {
        return lockTime;
    }
}
