/*
 * Pairs one tax file ID with the list of tax declaration data objects that belong to it, so
 * callers can pass both around as one unit. The constructor stores both values as given, and the
 * setters can replace either one later.
 */
package kd.sit.itc.business.common.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxDataPersonGroup implements Serializable {

    private static final long serialVersionUID = 4031727822068420160L;

    public TaxDataPersonGroup(Long taxFileId, List<DynamicObject> taxDatas) {
        super();
        this.taxFileId = taxFileId;
        this.taxDatas = taxDatas;
    }

    /**
     * 人员档案ID
     */
    private Long taxFileId;

    /**
     * 人员档案的个税申报信息
     */
    private List<DynamicObject> taxDatas;

    public Long getTaxFileId() {
        return taxFileId;
    }

    public void setTaxFileId(Long taxFileId) {
        this.taxFileId = taxFileId;
    }

    public List<DynamicObject> getTaxDatas() {
        return taxDatas;
    }

    public void setTaxDatas(List<DynamicObject> taxDatas) {
        this.taxDatas = taxDatas;
    }

}
