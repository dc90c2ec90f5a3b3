// Stand-in for the sitbp base app's SitAppReportService: operation records of an app's tax task guide.
package kd.sit.sitbp.business.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;

public class SitAppReportService {

    /** The records of every app live in the record's own entity, so one service serves them all. */
    public static SitAppReportService lookUpSitAppReportService(String appId) {
        return new SitAppReportService();
    }

    /** Saves a copy of the operation record (same entity and values) with the given operation's optype and returns it. */
    public DynamicObject cloneTaxTaskRecord(DynamicObject record, TaxTaskGuideOpEnum opEnum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(record.getDataEntityType().getName());
        DynamicObject copy = helper.generateEmptyDynamicObject();
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!"id".equals(name)) {
                copy.set(name, record.get(name));
            }
        }
        copy.set("optype", opEnum.getCode());
        helper.saveOne(copy);
        return copy;
    }
}
