// Stand-in for the sitbp base app's TaxDataWrapper: a tax data basic row with its category rows by tax category id.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxDataWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject basicData;
    private final Map<Long, DynamicObject> categoryData = new LinkedHashMap<>();

    public TaxDataWrapper(DynamicObject basicData) {
        this.basicData = basicData;
    }

    public DynamicObject getBasicData() {
        return basicData;
    }

    /** Tax category id -> category row (itc_taxdata / itc_taxrawdata); the live map. */
    public Map<Long, DynamicObject> getCategoryData() {
        return categoryData;
    }

    public DynamicObject getCategory(Long categoryId) {
        return categoryData.get(categoryId);
    }

    /** Adds a category row under its taxcategory id; the first row of a category is kept. */
    public void addCategory(DynamicObject category) {
        categoryData.putIfAbsent(category.getLong("taxcategory.id"), category);
    }

    public void setBasicProp(String prop, Object value) {
        basicData.set(prop, value);
    }
}
