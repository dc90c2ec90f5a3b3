// Stand-in for the sitbp base app's TaxCalUnit: one tax file's tax data and raw data groups for a task, with marker params.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxCalUnit implements Serializable {

    private static final long serialVersionUID = 1L;

    private TaxDataWrapper taxData;
    /** Raw data groups by raw data key, in the order their basic rows were added. */
    private final Map<String, TaxDataWrapper> taxRawDataMap = new LinkedHashMap<>();
    /** The same groups by raw basic id, to attach raw category rows. */
    private final Map<Long, TaxDataWrapper> rawById = new HashMap<>();
    private final Set<Long> catIds = new LinkedHashSet<>();
    private final Map<String, Object> extraParams = new HashMap<>();

    public TaxDataWrapper getTaxData() {
        return taxData;
    }

    public void setTaxData(TaxDataWrapper taxData) {
        this.taxData = taxData;
    }

    public void setTaxDataBasic(DynamicObject taxDataBasic) {
        this.taxData = new TaxDataWrapper(taxDataBasic);
    }

    /** Adds a tax data category row to the unit's tax data (setTaxDataBasic comes first). */
    public void addTaxData(DynamicObject taxDataRow) {
        taxData.addCategory(taxDataRow);
    }

    /** Adds a raw basic row as a group keyed by its rawdatakey (its id when it has none); an earlier group with the same key is kept. */
    public void addTaxRawDataBasic(DynamicObject rawBasic) {
        String key = rawBasic.getString("rawdatakey");
        if (key == null || key.isEmpty()) {
            key = String.valueOf(rawBasic.getLong("id"));
        }
        if (!taxRawDataMap.containsKey(key)) {
            TaxDataWrapper group = new TaxDataWrapper(rawBasic);
            taxRawDataMap.put(key, group);
            rawById.put(rawBasic.getLong("id"), group);
        }
    }

    /** Adds a raw category row to the group of its raw basic row (taxdatabasic.id). */
    public void addTaxRawData(DynamicObject rawData) {
        TaxDataWrapper group = rawById.get(rawData.getLong("taxdatabasic.id"));
        if (group != null) {
            group.addCategory(rawData);
        }
    }

    public Map<String, TaxDataWrapper> getTaxRawDataMap() {
        return taxRawDataMap;
    }

    public void addCatIds(long catId) {
        catIds.add(catId);
    }

    public void setExtraParam(String key, Object value) {
        extraParams.put(key, value);
    }

    public Object getExtraParam(String key) {
        return extraParams.get(key);
    }
}
