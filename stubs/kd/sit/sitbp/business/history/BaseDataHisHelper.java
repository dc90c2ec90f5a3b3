// Stand-in for the sitbp history base-data helper: the current-version filter and the select list of an entity.
package kd.sit.sitbp.business.history;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /** A new filter on each call (callers and() onto it): rows of the current version. */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** The entity's header fields, comma separated. */
    public static String getSelectProperties(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().stream()
                .filter(property -> !(property instanceof EntryProp)).map(IDataEntityProperty::getName)
                .collect(Collectors.joining(","));
    }
}
