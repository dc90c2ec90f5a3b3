// Stand-in for the HR base app's coordination extension point run at a stage of saving the coordinated records.
package kd.hr.hbp.business.coordination.api.ext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.model.CoordBizContext;

public interface CoordBizSaveHandler {

    /** Returns "success" (missing counts as true) and "message". */
    Map<String, Object> handle(Map<String, DynamicObject> entities, Map<String, Map<String, Object>> params,
                               DynamicObject verifBill, CoordBizContext coordBizContext);
}
