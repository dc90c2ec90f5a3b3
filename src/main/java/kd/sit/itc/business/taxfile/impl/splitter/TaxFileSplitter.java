/*
 * Checks bills that change existing tax files, instead of splitting entries off them. splitBills
 * loads the stored itc_taxfile records for the batch through findOrCreateLocalObj, keyed by boid.
 * It compares each bill with its stored record on number, org, taxunit and employee. A bill where
 * any of these differ fails with one message naming all the differing fields; the other bills are
 * returned as successes. Because the bill itself is the tax file, the link key is the bill's own
 * id.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

public class TaxFileSplitter extends AbstractBillSplitter {

    private static final Set<String> forbidUpdateFields =
            ImmutableSetUtil.of("number", "org", "taxunit", "employee");

    @Override
    protected String getEntityCode() {
        return "itc_taxfile";
    }

    @Override
    protected Long linkKeyFromBill(DynamicObject bill) {
        return bill.getLong("id");
    }

    @Override
    protected Map<Long, DynamicObject> extractFromBill(List<DynamicObject> bills, List<DynamicObject> exsitEntityBills) {
        // Returns null. splitBills here never calls it and passes null to findOrCreateLocalObj,
        // which does not read that argument.
        return null;
    }

    @Override
    public BatchResult<DynamicObject> splitBills(List<DynamicObject> bills,
                                                 TaxFileOpContext taxFileOpContext, Map<String, Map<String, Set<String>>> nullFieldSet) {
        Map<Long, DynamicObject> localInfoMap = findOrCreateLocalObj(bills, null, taxFileOpContext);
        BatchResult<DynamicObject> batchResult = new BatchResult<>(true, new ArrayList<>(bills.size()));
        for (DynamicObject bill : bills) {
            long taxFileId = bill.getLong("boid");
            DynamicObject localInfo = localInfoMap.get(taxFileId);
            // A bill with no stored tax file under its boid is neither a success nor a failure,
            // and it is absent from the result.
            if (localInfo == null) {
                continue;
            }
            String msg = validateValue(bill, localInfo);
            if (StringUtils.isEmpty(msg)) {
                batchResult.addSuccessResult(bill);
                continue;
            }
            batchResult.addFailItem(bill, msg);
        }
        return batchResult;
    }

    private String validateValue(DynamicObject bill, DynamicObject localInfo) {
        String msg = "";
        DynamicObjectType type = bill.getDynamicObjectType();
        StringBuilder errorFieldNames = new StringBuilder();
        for (String forbidUpdateField : forbidUpdateFields) {
            // A field missing from the bill's type is skipped, as is one that fieldIsEqual reports
            // unchanged. Each remaining field appends its display name followed by a '、'
            // separator.
            DynamicProperty property = type.getProperty(forbidUpdateField);
            if (property == null
                    || SITBaseDataHelper.fieldIsEqual(bill, localInfo, forbidUpdateField, property)) {
                continue;
            }
            errorFieldNames.append(property.getDisplayName()).append('、');
        }
        msg = errorFieldNames.toString();
        if (!StringUtils.isEmpty(msg)) {
            // Drops the trailing separator. Example: changed org and employee give their two
            // display names joined by one '、' inside a single message.
            msg = msg.substring(0, msg.length() - 1);
            return MessageFormat
                    .format(ResManager.loadKDString("字段“{0}”禁止修改。", "TaxFileSplitter_100", "sit-itc-business"), msg);
        }
        // An empty string means no forbidden change, which splitBills treats as success.
        return msg;
    }

    @Override
    protected Map<Long, DynamicObject> findOrCreateLocalObj(List<DynamicObject> bills,
                                                            Map<Long, DynamicObject> extractFromBillMap, TaxFileOpContext taxFileOpContext) {
        // Only finds records and never creates any, so bills with no stored tax file are simply
        // missing from the map.
        String entityCode = getEntityCode();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityCode);
        Map<Long, DynamicObject> taxFileBillMap = new HashMap<>(bills.size());
        Long[] taxFileIds = bills.stream().map(e -> e.getLong("boid")).toArray(Long[]::new);
        // With no bills the query is skipped and an empty map is returned.
        if (!ArrayUtils.isEmpty(taxFileIds)) {
            QFilter filter = new QFilter("id", "in", taxFileIds);
            DynamicObject[] query = serviceHelper.load(getFieldCodes(), new QFilter[]{filter});
            for (DynamicObject obj : query) {
                // Keyed by the loaded record's boid, which matches the bill boid lookup in
                // splitBills.
                taxFileBillMap.put(obj.getLong("boid"), obj);
            }
        }
        return taxFileBillMap;
    }

    private Set<String> getBillImportFields() {
        Set<String> importFields = new HashSet<>(16);
        DynamicObjectType taxFileBillType =
                EntityMetadataCache.getDataEntityType("itc_taxfilebill");
        DataEntityPropertyCollection taxFileBillProps = taxFileBillType.getProperties();
        for (IDataEntityProperty prop : taxFileBillProps) {
            if (prop instanceof EntryProp) {
                continue;
            }
            String propName = prop.getName();
            if (!breakFields.contains(propName) && !propName.endsWith(fixStr)
                    && !propName.startsWith("entryboid")) {
                importFields.add(propName);
            }
        }
        return importFields;
    }
}
