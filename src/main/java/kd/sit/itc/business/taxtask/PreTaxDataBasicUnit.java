/*
 * One tax personnel row in the making: either an existing itc_taxdatabasic row to refresh, or the
 * tax file version a new row is built from, with the boid of its tax file. UpdateTaxDataBasicTask
 * claims the tax calculation mutex by that boid and drops the units whose boid another batch holds.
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
