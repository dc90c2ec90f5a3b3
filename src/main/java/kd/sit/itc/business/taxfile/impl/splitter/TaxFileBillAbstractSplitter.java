/*
 * Shared base for splitters that map one sub-entity entry of a tax-file bill onto a record of the
 * entity named by getEntityCode, linked to its tax file through taxfile.id. extractFromBill takes
 * the first entry of each bill's collection of that name. findOrCreateLocalObj then loads the
 * current records for the batch, or builds new ones with fresh ids. The resulting map is cached in
 * the TaxFileOpContext under the entity code, so later calls in the same context reuse it.
 * Subclasses supply getEntityCode and may override fillBillObject to adjust each extracted entry.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;

public abstract class TaxFileBillAbstractSplitter extends AbstractBillSplitter {
    protected static final Log logger = LogFactory.getLog(TaxFileBillAbstractSplitter.class);
    /**
     * 系统最大截止时间
     */
    protected Date bsled;

    @Override
    protected Map<Long, DynamicObject> extractFromBill(List<DynamicObject> bills, List<DynamicObject> exsitEntityBills) {
        Map<Long, DynamicObject> extractFromBillMap = new HashMap<>(bills.size());
        // bills must not be empty, because the property type is taken from the first bill and used
        // for all of them.
        DynamicObjectType type = bills.get(0).getDynamicObjectType();
        for (DynamicObject bill : bills) {
            String entityCode = getEntityCode();
            // The type is the same on every pass. If it lacks the collection property, the first
            // pass ends the loop and an empty map is returned.
            if (type.getProperty(entityCode) == null) {
                break;
            }
            DynamicObjectCollection collection = bill.getDynamicObjectCollection(entityCode);
            if (CollectionUtils.isEmpty(collection)) {
                continue;
            }
            // Only the first entry of the collection is used. A bill whose collection is empty is
            // left out of both the map and exsitEntityBills.
            DynamicObject objFromBill = collection.get(0);
            fillBillObject(objFromBill);
            extractFromBillMap.put(linkKeyFromBill(bill), objFromBill);
            exsitEntityBills.add(bill);
        }
        return extractFromBillMap;
    }

    /**
     * Hook with an empty default. It is called on each extracted entry before the entry is stored
     * under its bill's key.
     */
    protected void fillBillObject(DynamicObject objFromBill) {
    }

    @Override
    protected Map<Long, DynamicObject> findOrCreateLocalObj(List<DynamicObject> bills,
                                                            Map<Long, DynamicObject> extractFromBillMap, TaxFileOpContext taxFileOpContext) {
        String entityCode = getEntityCode();
        Map<Long, DynamicObject> dataMap = taxFileOpContext.getInfo(entityCode);
        // A map already cached for this entity code is returned without any query, whatever bills
        // this call holds.
        if (dataMap != null) {
            return dataMap;
        }
        dataMap = new HashMap<>(bills.size());
        List<Long> billIds = new ArrayList<>(bills.size());
        bills.forEach(obj -> billIds.add(obj.getLong("boid")));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityCode);
        QFilter filter = new QFilter("taxfile.id", "in", billIds);
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        // Records with status E are excluded, so a tax file that has only such records is treated
        // as having none and gets a new object below.
        filter.and("status", "!=", "E");
        DynamicObject[] query = serviceHelper.load(getFieldCodes(), new QFilter[]{filter});
        DynamicObjectType dynamicObjectType = null;
        if (query != null && query.length != 0) {
            for (DynamicObject obj : query) {
                dataMap.put(obj.getLong("taxfile.id"), obj);
            }
            dynamicObjectType = query[0].getDynamicObjectType();
        }
        if (bills.size() != dataMap.size()) {
            ORM orm = ORM.create();
            // The number of ids equals the bills that have no record. Example: 5 bills with 3
            // records found give 2 ids. The ids are handed out in bill order, only to bills that
            // also have an extracted entry.
            long[] pkIds = orm.genLongIds(entityCode, bills.size() - dataMap.size());
            AtomicInteger index = new AtomicInteger(0);
            for (DynamicObject bill : bills) {
                Long billId = linkKeyFromBill(bill);
                if (!dataMap.containsKey(billId) && extractFromBillMap.containsKey(billId)) {
                    DynamicObject object;
                    // A new object reuses the type of the loaded records when any were found, and
                    // otherwise comes from the entity's empty template.
                    if (dynamicObjectType != null) {
                        object = (DynamicObject) dynamicObjectType.createInstance();
                    } else {
                        object = serviceHelper.generateEmptyDynamicObject();
                    }
                    // 生成一个空的档案对象用于关联
                    DynamicObject taxFileEmpty = serviceHelper.generateEmptyDynamicObject("itc_taxfile");
                    taxFileEmpty.set("bsed", bill.get("bsed"));
                    taxFileEmpty.set("id", billId);
                    taxFileEmpty.set("employee", bill.get("employee"));
                    long pkId = pkIds[index.getAndIncrement()];
                    object.set("id", pkId);
                    object.set("taxfile", taxFileEmpty);
                    dataMap.put(billId, object);
                }
            }
        }
        taxFileOpContext.addExtraInfo(entityCode, dataMap);
        return dataMap;
    }

    protected Date getBsled() {
        // Fetched once per instance and then kept in bsled.
        if (bsled == null) {
            bsled = HRDateTimeUtils.getSysMaxDate();
        }
        return bsled;
    }
}
