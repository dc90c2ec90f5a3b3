/*
 * Splits imported tax-file bills into their sub-entity records: each BillSplitter copies one
 * entry's imported values onto a local object of that entity. doSplitBills runs every splitter
 * found by ServiceLoader, in priority order, over the same bills, merges their failure messages
 * per bill and marks those bills failed in one result. splitBills is the shared template:
 * subclasses supply getEntityCode, extractFromBill and findOrCreateLocalObj. The template matches
 * each bill to its extracted and local objects by linkKeyFromBill, then copies the fields named by
 * getImportFields through setValue. A per-user cache entry can name fields that must be copied
 * even when empty.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sit.itc.business.taxfile.api.BillSplitter;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

/**
 * 抽象的子单据信息拆分类
 *
 */

public abstract class AbstractBillSplitter implements BillSplitter {
    /**
     * Entry properties that getImportFields never copies.
     */
    protected final Set<String> breakFields = ImmutableSetUtil.of("id", "seq", "multilanguagetext");
    /**
     * Suffix that getImportFields skips, so any property name ending in _id is not imported.
     */
    protected String fixStr = "_id";
    /**
     * Filled once in the static block and shared by every call to doSplitBills.
     */
    private static final List<BillSplitter> SPLITTER_LIST = new ArrayList(16);

    static {
        ServiceLoader<BillSplitter> iterators = ServiceLoader.load(BillSplitter.class);
        Iterator<BillSplitter> iterator = iterators.iterator();

        while (iterator.hasNext()) {
            BillSplitter billSplitter = iterator.next();
            SPLITTER_LIST.add(billSplitter);
        }

        // Sorting ascending by priority fixes the run order, so a lower priority value runs first.
        SPLITTER_LIST.sort(Comparator.comparingInt(BillSplitter::priority));
    }

    public AbstractBillSplitter() {
    }

    public static BatchResult<DynamicObject> doSplitBills(List<DynamicObject> taxFiles,
            TaxFileOpContext taxFileOpContext) {
        Map<String, Map<Long, DynamicObject>> entityMap = taxFileOpContext.getExtraInfo();
        // With no bills, or no extra info in the context, there is nothing to split, and a success
        // result with null data is returned.
        if (!CollectionUtils.isEmpty(taxFiles) && !CollectionUtils.isEmpty(entityMap)) {
            Map<DynamicObject, String> errorMsgs = Maps.newHashMapWithExpectedSize(taxFiles.size());
            // Read once per call and shared with every splitter; it is null when no cache entry
            // exists.
            Map<String, Map<String, Set<String>>> fileNullFieldMap = getNullFieldMap();
            Iterator<BillSplitter> iterator = SPLITTER_LIST.iterator();

            while (iterator.hasNext()) {
                BillSplitter billSplitter = iterator.next();
                BatchResult<DynamicObject> splitBatchResult = billSplitter.splitBills(taxFiles, taxFileOpContext,
                        fileNullFieldMap);
                // A splitter whose whole result is unsuccessful stops the run. Its result is
                // returned as is, and later splitters and the messages collected so far are
                // dropped.
                if (!splitBatchResult.isSuccess()) {
                    return splitBatchResult;
                }

                List<ResultItem<DynamicObject>> failResultOriginal = splitBatchResult.getFailResultOriginal();
                if (!CollectionUtils.isEmpty(failResultOriginal)) {
                    Iterator<ResultItem<DynamicObject>> failResultIterator = failResultOriginal.iterator();

                    while (failResultIterator.hasNext()) {
                        ResultItem<DynamicObject> failResult = failResultIterator.next();
                        DynamicObject key = failResult.getData();
                        // Messages for the same bill from several splitters are joined with no
                        // separator, so "x;" followed by "y;" gives "x;y;".
                        String failMessage = errorMsgs.get(key);
                        if (StringUtils.isEmpty(failMessage)) {
                            failMessage = failResult.getMessage();
                        } else {
                            failMessage = failMessage + failResult.getMessage();
                        }

                        errorMsgs.put(key, failMessage);
                    }
                }
            }

            // Every bill starts as a success, and each bill with a collected message is then moved
            // to the failures. A bill therefore fails once, however many splitters reported it.
            BatchResult<DynamicObject> batchResult = new BatchResult(true, taxFiles);

            Iterator<Map.Entry<DynamicObject, String>> mapIterator = errorMsgs.entrySet().iterator();
            while (mapIterator.hasNext()) {
                Map.Entry<DynamicObject, String> entry = mapIterator.next();
                batchResult.successItemToFail(entry.getKey(), entry.getValue());
            }

            return batchResult;
        } else {
            return new BatchResult(true, null);
        }
    }

    @Override
    public BatchResult<DynamicObject> splitBills(List<DynamicObject> bills, TaxFileOpContext taxFileOpContext,
            Map<String, Map<String, Set<String>>> fileNullFieldMap) {
        BatchResult<DynamicObject> batchResult = new BatchResult(true, new ArrayList(bills.size()));
        // extractFromBill fills this list with the bills that carry the entity, and
        // validateBillValue may record failures for them in batchResult.
        List<DynamicObject> exsitEntityBills = new ArrayList(bills.size());
        Map<Long, DynamicObject> extractFromBillMap = this.extractFromBill(bills, exsitEntityBills);
        this.validateBillValue(exsitEntityBills, extractFromBillMap, batchResult);
        // When nothing was extracted, no bill can be matched, so the result is returned holding
        // only the failures that validation added.
        if (CollectionUtils.isEmpty(extractFromBillMap)) {
            return batchResult;
        } else {
            Map<Long, DynamicObject> localInfoMap = this.findOrCreateLocalObj(bills, extractFromBillMap,
                    taxFileOpContext);
            Map<String, String> importFields = this.getImportFields();
            // Snapshot of the bills already failed by validation; the loop below skips them.
            List<Object> errorDys = new ArrayList(10);
            errorDys.addAll(batchResult.getFailResult());
            Iterator<DynamicObject> iterator = bills.iterator();

            while (iterator.hasNext()) {
                DynamicObject bill = iterator.next();
                if (errorDys.contains(bill)) {
                    continue;
                }

                Object key = this.linkKeyFromBill(bill);
                DynamicObject extraInfo = extractFromBillMap.get(key);
                DynamicObject localInfo = localInfoMap.get(key);
                // A bill without both an extracted and a local object is left out of the result
                // entirely, neither success nor failure.
                if (extraInfo != null && localInfo != null) {
                    Set<String> nullFieldSet = null;
                    if (!CollectionUtils.isEmpty(fileNullFieldMap)) {
                        // The null-field map is keyed first by bill number and then by this
                        // splitter's entity code. That lookup gives the fields to copy even when
                        // their value is empty.
                        Map<String, Set<String>> nullFieldMap = fileNullFieldMap.get(bill.getString("number"));
                        if (!CollectionUtils.isEmpty(nullFieldMap)) {
                            nullFieldSet = nullFieldMap.get(this.getEntityCode());
                        }
                    }

                    try {
                        this.setValue(extraInfo, localInfo, importFields, nullFieldSet, taxFileOpContext);
                        batchResult.addSuccessResult(bill);
                    } catch (Exception e) {
                        batchResult.addFailItem(bill, "error on BillSplitter setValue : " + e.getMessage());
                    }
                }
            }

            return batchResult;
        }
    }

    protected List<DynamicObject> validateBillValue(List<DynamicObject> exsitEntityBills,
            Map<Long, DynamicObject> extractFromBillMap, BatchResult batchResult) {
        return exsitEntityBills;
    }

    protected abstract String getEntityCode();

    /**
     * Builds the entity's query property string and removes every "multilanguagetext," from it, so
     * "a,multilanguagetext,b" becomes "a,b". An occurrence with no trailing comma stays.
     */
    protected String getFieldCodes() {
        PropertiesQueryInfo info = new PropertiesQueryInfo(this.getEntityCode());
        String prop = SitDataServiceHelper.toQueryProperties(info, null);
        HashSet<String> errorFileds = Sets.newHashSet("multilanguagetext,");
        Iterator<String> iterator = errorFileds.iterator();

        while (iterator.hasNext()) {
            String errorFiled = iterator.next();
            prop = prop.replace(errorFiled, "");
        }

        return prop;
    }

    protected Long linkKeyFromBill(DynamicObject bill) {
        long boid = bill.getLong("boid");
        // A zero boid falls back to id: boid 0 with id 55 gives key 55, while boid 30 gives 30.
        return boid == 0L ? bill.getLong("id") : boid;
    }

    protected abstract Map<Long, DynamicObject> extractFromBill(List<DynamicObject> bills,
            List<DynamicObject> exsitEntityBills);

    protected abstract Map<Long, DynamicObject> findOrCreateLocalObj(List<DynamicObject> bills,
            Map<Long, DynamicObject> extractFromBillMap, TaxFileOpContext taxFileOpContext);

    protected void setValue(DynamicObject extraValue, DynamicObject localValue, Map<String, String> importFields,
                            Set<String> nullFieldSet, TaxFileOpContext taxFileOpContext) {
        // A null or empty set is replaced so that the contains check below needs no null test.
        if (CollectionUtils.isEmpty(nullFieldSet)) {
            nullFieldSet = new HashSet(0);
        }

        Iterator<Map.Entry<String, String>> iterator = importFields.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> fieldEntry = iterator.next();
            String billFieldCode = fieldEntry.getKey();
            // A field is copied when its imported value is non-empty as a string, or when it is
            // listed as a null field. An empty import otherwise leaves the local value untouched,
            // while a listed field can be cleared.
            if (nullFieldSet.contains(billFieldCode)
                    || !StringUtils.isEmpty(extraValue.getString(billFieldCode))) {
                localValue.set(fieldEntry.getValue(), extraValue.get(billFieldCode));
            }
        }

    }

    /**
     * Reads the itc_taxfilebill entry named by the entity code and maps each of its row
     * properties, keyed by bill field code, to a local field name.
     */
    protected Map<String, String> getImportFields() {
        Map<String, String> importFields = new HashMap(16);
        String entityCode = this.getEntityCode();
        String fixPre = entityCode + '-';
        DynamicObjectType taxFileBillType = EntityMetadataCache.getDataEntityType("itc_taxfilebill");
        DataEntityPropertyCollection taxFileBillProps = taxFileBillType.getProperties();
        EntryProp entryType = (EntryProp) taxFileBillProps.get(entityCode);
        DataEntityPropertyCollection entryProps = entryType.getDynamicCollectionItemPropertyType().getProperties();
        Iterator<IDataEntityProperty> iterator = entryProps.iterator();

        while (iterator.hasNext()) {
            IDataEntityProperty prop = iterator.next();
            String propName = prop.getName();
            // Skips breakFields, names ending in fixStr and names starting with entryboid. The
            // remaining names lose every occurrence of the entity code plus a hyphen, so with
            // entity code abc, "abc-name" maps to "name".
            if (!this.breakFields.contains(propName) && !propName.endsWith(this.fixStr)
                    && !propName.startsWith("entryboid")) {
                importFields.put(propName, propName.replace(fixPre, ""));
            }
        }

        return importFields;
    }

    /**
     * Loads the per-user map of tax-file number to entity code to field names from the itc app
     * cache. The map is stored as a Base64 string under a key built from the current user id, and
     * the method returns null when no entry exists.
     */
    private static Map<String, Map<String, Set<String>>> getNullFieldMap() {
        IHRAppCache cache = HRAppCache.get("itc");
        Object userId = RequestContext.get().getCurrUserId();
        String serialized = cache.get(String.format(Locale.ROOT, "ItcTaxFileImport_%s_NullFieldMap", userId),
                String.class);
        if (StringUtils.isEmpty(serialized)) {
            return null;
        } else {
            Map<String, Map<String, Set<String>>> nullFieldMap = (Map) SerializationUtils
                    .deSerializeFromBase64(serialized);
            return nullFieldMap;
        }
    }
}
