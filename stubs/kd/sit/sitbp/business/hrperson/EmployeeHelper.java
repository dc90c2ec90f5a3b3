// Stand-in for the sitbp employee helper: filters on the HR employment rows (hsbs_empposorgrel).
package kd.sit.sitbp.business.hrperson;

import kd.bos.orm.query.QFilter;

public class EmployeeHelper {

    private EmployeeHelper() {
    }

    /** A new filter on each call: the latest record of each position-organization relation. */
    public static QFilter getEmpposLatestRecordFilter() {
        return new QFilter("iscurrentdata", "=", "1");
    }
}
