// Stand-in for the sitbp data service helper: metadata-driven queries, the unrestricted operate option and operation messages.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public class SitDataServiceHelper {

    /** Header fields only: entries are left out of the select list. */
    public static final Predicate<IDataEntityProperty> DEFAULT_FILTER = property -> !(property instanceof EntryProp);

    private SitDataServiceHelper() {
    }

    /** The rows of the info's entity with the info's properties. */
    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters, String orderBy) {
        return new HRBaseServiceHelper(info.getEntityNumber()).query(toQueryProperties(info, DEFAULT_FILTER), filters, orderBy);
    }

    /** The info's special properties, or else the entity's properties passing the filter (all when null), comma separated. */
    public static String toQueryProperties(PropertiesQueryInfo info, Predicate<IDataEntityProperty> filter) {
        Set<String> names = new LinkedHashSet<>(info.getSpecialProperties());
        if (names.isEmpty()) {
            names.add("id");
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(info.getEntityNumber()).getProperties()) {
                if (filter == null || filter.test(property)) {
                    names.add(property.getName());
                }
            }
        }
        return String.join(",", names);
    }

    /** An option that skips the permission checks of the operation. */
    public static OperateOption unLimitPermissionOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        return option;
    }

    /** The distinct error and validation messages of the result, one a line; the result's message when there are none. */
    public static String resolveMessage(OperationResult result) {
        List<String> messages = new ArrayList<>(4);
        if (result.getAllErrorOrValidateInfo() != null) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (info.getMessage() != null && !messages.contains(info.getMessage())) {
                    messages.add(info.getMessage());
                }
            }
        }
        return messages.isEmpty() ? result.getMessage() : String.join(System.lineSeparator(), messages);
    }
}
