/*
 * One tax file to check for key business data changes: per entity number the new and last id of
 * its sub-record. KeyBizInfoChangedHelper sets infoChange when any of them differs.
 */
package kd.sit.itc.common.model.changetypemodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InfoChangeDo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long taxFileBoId;

    /**
     * entity number -> new and last id
     */
    private final Map<String, OldNewValue> data = new HashMap<>(8);

    private boolean infoChange;

    public InfoChangeDo(Long taxFileBoId) {
        this.taxFileBoId = taxFileBoId;
    }

    public Long getTaxFileBoId() {
        return taxFileBoId;
    }

    public Map<String, OldNewValue> getData() {
        return data;
    }

    public boolean isInfoChange() {
        return infoChange;
    }

    public void setInfoChange(boolean infoChange) {
        this.infoChange = infoChange;
    }
}
