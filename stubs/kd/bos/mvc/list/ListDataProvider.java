// Stand-in for the host platform's list data provider: the sort expression and filters the list was loaded with.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String orderByExpr;
    private final List<QFilter> qFilters = new ArrayList<>();

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
