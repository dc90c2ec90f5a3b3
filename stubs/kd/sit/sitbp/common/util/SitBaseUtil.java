// Stand-in for the sitbp base utility: fills the system fields of a row before a save.
package kd.sit.sitbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class SitBaseUtil {

    private SitBaseUtil() {
    }

    /** Creator and create time when empty; modifier and modify time always (the current user, now). */
    public static void initSystemProp(DynamicObject row) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (row.get("creator") == null) {
            row.set("creator", userId);
        }
        if (row.get("createtime") == null) {
            row.set("createtime", now);
        }
        row.set("modifier", userId);
        row.set("modifytime", now);
    }
}
