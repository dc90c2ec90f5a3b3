// Stand-in for the HR base app's coordination extension point adding look-up filters to coordinated fields.
package kd.hr.hbp.business.coordination.api.ext;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface CoordBizFieldFilterGenerator {

    /** Extra filters of the field; null adds nothing. */
    List<QFilter> generateFilters(String fullFieldKey, Long orgId, String ctrlStrategy);

    /** True when the generated filters replace the standard ones. */
    boolean isReplaceStd(String fullFieldKey, Long orgId, String ctrlStrategy);

    /** The generator used when none is given: it adds nothing, so only the standard filters apply. */
    enum Default implements CoordBizFieldFilterGenerator {
        DEFAULT;

        @Override
        public List<QFilter> generateFilters(String fullFieldKey, Long orgId, String ctrlStrategy) {
            return null;
        }

        @Override
        public boolean isReplaceStd(String fullFieldKey, Long orgId, String ctrlStrategy) {
            return false;
        }
    }
}
