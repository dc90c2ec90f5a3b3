// Stand-in for the HR base app's coordination extension point run before verification bills are generated.
package kd.hr.hbp.business.coordination.api.ext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface CoordBizBeforeGenerateHandler {

    /** True when this handler replaces the standard step instead of running after it. */
    boolean isReplaceStd();

    /** Returns "success" (missing counts as true) and "message". */
    Map<String, Object> beforeGenerate(List<DynamicObject> chgRecords);
}
