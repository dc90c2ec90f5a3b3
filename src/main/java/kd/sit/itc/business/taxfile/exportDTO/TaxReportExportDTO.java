/*
 * Carries what the tax report export needs besides the rows: the property of every exported
 * column, keyed by field key or tax item id, which gives the cell format.
 */
package kd.sit.itc.business.taxfile.exportDTO;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TaxReportExportDTO {

    /**
     * field key or tax item id -> property
     */
    private Map<String, DynamicProperty> dynamicPropertyMap;

    public Map<String, DynamicProperty> getDynamicPropertyMap() {
        return dynamicPropertyMap;
    }

    public void setDynamicPropertyMap(Map<String, DynamicProperty> dynamicPropertyMap) {
        this.dynamicPropertyMap = dynamicPropertyMap;
    }
}
