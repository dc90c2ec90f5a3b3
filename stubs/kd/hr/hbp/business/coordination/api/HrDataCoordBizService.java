// Stand-in for the HR base app's data coordination service: the standard look-up filters of coordinated fields.
package kd.hr.hbp.business.coordination.api;

import kd.bos.orm.query.QFilter;

public class HrDataCoordBizService {

    /** Employee groups of the app's business field (hbss_bussinessfield.appnumber), enabled and audited. */
    public static QFilter getEmpGroupQfilter(String appNumber) {
        return new QFilter("bussinessfield.appnumber", "=", appNumber).and(getEnableQFilter()).and(getStatusQFilter());
    }

    public static QFilter getEnableQFilter() {
        return new QFilter("enable", "=", "1");
    }

    public static QFilter getStatusQFilter() {
        return new QFilter("status", "=", "C");
    }
}
