/*
 * One tax personnel row in the making: either an existing itc_taxdatabasic row to refresh, or the
 * tax file version a new row is built from. The tax file boid is filled only when the caller knows
 * it; the tasks resolve it from the row or the tax file otherwise.
 */
package kd.sit.itc.business.taxtask;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class PreTaxDataBasicUnit implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 已存在的个税人员数据
     */
    private final DynamicObject taxDataBasic;

    /**
     * 档案boid
     */
    private final Long taxFileBoid;

    /**
     * 档案版本
     */
    private final DynamicObject taxFileDy;

    public PreTaxDataBasicUnit(DynamicObject taxDataBasic, Long taxFileBoid, DynamicObject taxFileDy) {
        this.taxDataBasic = taxDataBasic;
        this.taxFileBoid = taxFileBoid;
        this.taxFileDy = taxFileDy;
    }

    public DynamicObject getTaxDataBasic() {
        return taxDataBasic;
    }

    public Long getTaxFileBoid() {
        return taxFileBoid;
    }

    public DynamicObject getTaxFileDy() {
        return taxFileDy;
    }
}
