// Stand-in for the sitbp base app's MutexServiceHelper: reads the network mutex held on a data row (bos_datamutex rows).
package kd.sit.sitbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

public final class MutexServiceHelper {

    private MutexServiceHelper() {
    }

    /** The lock on the row under the operation, newest first; success with null data when nobody holds it. */
    public static BaseResult<MutexLockInfo> getMutexLockInfo(String entityNumber, String dataId, String opKey) {
        DynamicObject[] rows = new HRBaseServiceHelper("bos_datamutex").query("id,entitynumber,dataid,opkey,userid,locktime",
                new QFilter[]{new QFilter("entitynumber", "=", entityNumber), new QFilter("dataid", "=", dataId),
                        new QFilter("opkey", "=", opKey)}, "locktime desc");
        if (rows == null || rows.length == 0) {
            return BaseResult.success(null);
        }
        DynamicObject row = rows[0];
        return BaseResult.success(new MutexLockInfo(row.getString("entitynumber"), row.getString("dataid"),
                row.getString("opkey"), row.getString("userid"), row.getDate("locktime")));
    }
}
