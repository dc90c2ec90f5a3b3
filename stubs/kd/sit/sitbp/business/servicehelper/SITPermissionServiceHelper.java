// Stand-in for the sitbp permission helper: answers from an in-memory grant table that a test or the example fills.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SITPermissionServiceHelper {

    /** Dimensions of a grant. */
    public static final String ORG = "org";
    private static final String ADMIN_ORG = "adminorg";
    private static final String EMP_GROUP = "empgroup";
    private static final String TAX_UNIT = "taxunit";
    /** Employee groups that an app (by app number) serves; granted with a null user, entity and item. */
    private static final String APP_EMP_GROUP = "appempgroup";

    private static final Map<String, Set<Long>> GRANTS = new ConcurrentHashMap<>(16);

    private SITPermissionServiceHelper() {
    }

    /**
     * Grants the ids of a dimension to a user (null: every user) on an app's entity (null: any entity) for a
     * permission item (null: any item).
     */
    public static void grant(Long userId, String appId, String entityNumber, String permItem, String dimension, Collection<Long> ids) {
        GRANTS.computeIfAbsent(key(userId, appId, entityNumber, permItem, dimension), k -> ConcurrentHashMap.newKeySet()).addAll(ids);
    }

    /** Drops every grant. */
    public static void clearGrants() {
        GRANTS.clear();
    }

    public static boolean isSuperUser() {
        return PermissionServiceHelper.isSuperUser(currentUser());
    }

    /** All orgs for a super user, else the orgs granted to the current user. */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        if (isSuperUser()) {
            return new HasPermOrgResult(true, new ArrayList<>(0));
        }
        return new HasPermOrgResult(false, new ArrayList<>(granted(currentUser(), appId, entityNumber, null, ORG)));
    }

    /** Null (no restriction) for a super user, like the three by-item look-ups below; else the granted ids. */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entityNumber, String permItem, String field) {
        return isSuperUser() ? null : granted(currentUser(), appId, entityNumber, permItem, ADMIN_ORG);
    }

    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entityNumber, String permItem) {
        return isSuperUser() ? null : granted(currentUser(), appId, entityNumber, permItem, EMP_GROUP);
    }

    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        return new ArrayList<>(granted(null, appNumber, null, null, APP_EMP_GROUP));
    }

    public static Set<Long> getTaxUnitSetByPermItem(String appId, String entityNumber, String permItem) {
        return getTaxUnitSetByPermItem(currentUser(), appId, entityNumber, permItem);
    }

    public static Set<Long> getTaxUnitSetByPermItem(long userId, String appId, String entityNumber, String permItem) {
        return PermissionServiceHelper.isSuperUser(userId) ? null : granted(userId, appId, entityNumber, permItem, TAX_UNIT);
    }

    /** Base data of the entity the org may use: rows it created or was assigned. */
    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId));
    }

    private static long currentUser() {
        return RequestContext.get().getCurrUserId();
    }

    /** Union of the grants that match, the wildcard (null) ones included. */
    private static Set<Long> granted(Long userId, String appId, String entityNumber, String permItem, String dimension) {
        Set<Long> ids = new HashSet<>();
        for (Long user : new Long[]{userId, null}) {
            for (String entity : new String[]{entityNumber, null}) {
                for (String item : new String[]{permItem, null}) {
                    ids.addAll(GRANTS.getOrDefault(key(user, appId, entity, item, dimension), new HashSet<>(0)));
                }
            }
        }
        return ids;
    }

    private static String key(Long userId, String appId, String entityNumber, String permItem, String dimension) {
        return userId + "|" + appId + "|" + entityNumber + "|" + permItem + "|" + dimension;
    }
}
