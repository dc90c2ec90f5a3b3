// Stand-in for the sitbp micro-service caller: runs the named service of another app (iit, sitbs, hpdi) on that app's rows of the store.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SITMServiceUtils {

    /** Verification bill fields are named "field_rNN"; the group NN names the business object they go to. */
    private static final Pattern VERIF_FIELD = Pattern.compile("^(.+)_(r\\d+)$");

    private static final Map<String, String> VERIF_GROUP_ENTITY = Map.of("r41", "itc_taxfile", "r43", "itc_extraparam");

    private static final Map<String, Function<Object[], Object>> SERVICES = Map.of(
            "iit/IitEmployeeService/findByIdList", SITMServiceUtils::findIitEmployeesByIds,
            "sitbs/ISITBSService/getCountryIdByServiceAppId", SITMServiceUtils::getCountryIdByServiceAppId,
            "hpdi/HpdiEmployeeCoordSubService/resolveVerifBillToMap", SITMServiceUtils::resolveVerifBillToMap);

    private SITMServiceUtils() {
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] args) {
        return invokeSITService(appId, serviceName, methodName, args);
    }

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        Function<Object[], Object> service = SERVICES.get(appId + "/" + serviceName + "/" + methodName);
        if (service == null) {
            throw new IllegalArgumentException("No service " + appId + "/" + serviceName + "/" + methodName);
        }
        return service.apply(args);
    }

    /** iit: the tax persons (iit_employee, id = employee id) of the ids, whole rows (callers pass no field list). */
    private static Object findIitEmployeesByIds(Object[] args) {
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("iit_employee")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", args[0])})));
    }

    /** sitbs: the id (as text) of the country that the app serves (sitbs_appcountry), null when none is set. */
    private static Object getCountryIdByServiceAppId(Object[] args) {
        DynamicObject row = new HRBaseServiceHelper("sitbs_appcountry").queryOne("country",
                new QFilter[]{new QFilter("appnumber", "=", args[0])});
        return row == null || row.getLong("country.id") == 0L ? null : String.valueOf(row.getLong("country.id"));
    }

    /**
     * hpdi: the values of a verification bill per business object: "field_r41" goes to itc_taxfile under "field",
     * "itc_xxx-field_r41" to the tax file's sub-entity itc_xxx under "field", "field_r43" to itc_extraparam. Empty values are left out.
     */
    private static Object resolveVerifBillToMap(Object[] args) {
        DynamicObject verifBill = (DynamicObject) args[0];
        Map<String, Map<String, Object>> result = new HashMap<>(8);
        result.put("itc_taxfile", new HashMap<>(16));
        result.put("itc_extraparam", new HashMap<>(4));
        for (IDataEntityProperty property : verifBill.getDynamicObjectType().getProperties()) {
            Matcher matcher = VERIF_FIELD.matcher(property.getName());
            Object value = property instanceof EntryProp ? null : verifBill.get(property.getName());
            if (!matcher.matches() || value == null || "".equals(value)) {
                continue;
            }
            String entity = VERIF_GROUP_ENTITY.get(matcher.group(2));
            String field = matcher.group(1);
            if (entity == null) {
                continue;
            }
            int dash = field.indexOf('-');
            if ("itc_taxfile".equals(entity) && dash > 0) {
                entity = field.substring(0, dash);
                field = field.substring(dash + 1);
            }
            result.computeIfAbsent(entity, key -> new HashMap<>(8)).put(field, value);
        }
        return result;
    }
}
