// Stand-in for the host platform's bill list control: its view, selected rows and the list's current filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BillList {

    private final IFormView view;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<QFilter> filters = new ArrayList<>();

    public BillList(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The filters the user applied on the list (a test adds to this list). */
    public List<QFilter> getFilters() {
        return filters;
    }

    /** A fresh parameter over a copy of the list's filters, so callers may change its list freely. */
    public FilterParameter generalFilterParameter() {
        return new FilterParameter(filters);
    }
}
