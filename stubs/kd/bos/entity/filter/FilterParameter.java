// Stand-in for the host platform's filter parameter: the list filters as a mutable QFilter list.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private final List<QFilter> qFilters;

    public FilterParameter(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
