// Stand-in for the HR base app's micro-service caller: serves hrcs IHRCSPrivacyService on the store's hrcs_* rows.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        String call = appId + "." + serviceName + "." + methodName;
        switch (call) {
            case "hrcs.IHRCSPrivacyService.getPrivacyRelation":
                return getPrivacyRelation((String) args[0], (String) args[1]);
            case "hrcs.IHRCSPrivacyService.setExecStatueCompletedBatch":
                return setExecStatueCompletedBatch((String) args[0], (String) args[1], (List<?>) args[2], (Date) args[3]);
            default:
                throw new UnsupportedOperationException("No stand-in for service " + call);
        }
    }

    /** The enabled privacy relations of the app and data subject id type, with rule and entity entries. */
    private static DynamicObject[] getPrivacyRelation(String bizAppId, String dataSubjectIdType) {
        return new HRBaseServiceHelper("hrcs_privacyrelation").loadDynamicObjectArray(new QFilter[]{
                new QFilter("bizappid", "=", bizAppId),
                new QFilter("datasubjectidtype", "=", dataSubjectIdType),
                new QFilter("enable", "=", "1")});
    }

    /** Marks the retained persons of the subjects as executed at the date; returns the pks of the rows marked. */
    private static Object[] setExecStatueCompletedBatch(String bizAppId, String dataSubjectIdType, List<?> dataSubjectIds, Date date) {
        List<Long> ids = dataSubjectIds.stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_retaineddueperson");
        DynamicObject[] rows = helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("bizappid", "=", bizAppId),
                new QFilter("datasubjectidtype", "=", dataSubjectIdType),
                new QFilter("datasubjectid", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("execstatus", "1");
            row.set("exectime", date);
        }
        helper.save(rows);
        return Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
    }
}
