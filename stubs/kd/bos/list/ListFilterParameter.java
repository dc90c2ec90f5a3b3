// Stand-in for the host platform's list filter parameter: the filter a picker list is opened with.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    /** Replaces the filter. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
