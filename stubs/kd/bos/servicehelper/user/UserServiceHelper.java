// Stand-in for the host platform's user service: user info read from the bos_user rows of the store.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class UserServiceHelper {

    /** id, number and name of the user, or null when there is no such bos_user row. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = new HRBaseServiceHelper("bos_user").queryOne("id,number,name", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>(4);
        info.put("id", user.getLong("id"));
        info.put("number", user.getString("number"));
        info.put("name", user.getString("name"));
        return info;
    }
}
