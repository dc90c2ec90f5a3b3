/*
 * The new and the last id of one sub-record of a tax file, whose key business data is compared by
 * KeyBizInfoChangedHelper.
 */
package kd.sit.itc.common.model.changetypemodel;

import java.io.Serializable;

public class OldNewValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long newId;

    private final Long lastId;

    public OldNewValue(Long newId, Long lastId) {
        this.newId = newId;
        this.lastId = lastId;
    }

    public Long getNewId() {
        return newId;
    }

    public Long getLastId() {
        return lastId;
    }
}
