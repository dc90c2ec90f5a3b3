// Stand-in for the HR base app's coordination extension point choosing the stored records a verification bill updates.
package kd.hr.hbp.business.coordination.api.ext;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface CoordBizOldMatcher {

    /** Keeps, among the loaded records, the ones the bill updates. */
    List<DynamicObject> match(DynamicObject[] objects, DynamicObject verifBill);

    /**
     * May add filters (in place) or properties to load before the records are loaded. The default
     * keeps the caller's standard filters and properties as they are.
     */
    default void decorateFilters(List<QFilter> filters, DynamicObject verifBill, String entityNumber, Set<String> props) {
    }
}
