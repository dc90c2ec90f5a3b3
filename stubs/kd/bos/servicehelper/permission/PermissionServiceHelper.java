// Stand-in for the host platform's permission service: answers from the grants a test or the example sets.
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

    private static final Set<Long> SUPER_USERS = ConcurrentHashMap.newKeySet();

    public static void grantSuperUser(long userId) {
        SUPER_USERS.add(userId);
    }

    public static void revokeSuperUser(long userId) {
        SUPER_USERS.remove(userId);
    }

    public static boolean isSuperUser(long userId) {
        return SUPER_USERS.contains(userId);
    }
}
