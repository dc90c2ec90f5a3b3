/*
 * Narrows the previously stored records matched for a coordinated change. The type of the first
 * record alone decides the path. Records that are not tax files come back unchanged. For tax
 * files, only the records with the latest bsed are kept, and among those, the ones whose tax unit
 * matches the verification bill's tax unit are preferred.
 */
package kd.sit.itc.business.taxfile.impl.coordination;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.api.ext.CoordBizOldMatcher;

import org.apache.commons.lang.ArrayUtils;

public class DefaultTaxFileOldMatcher implements CoordBizOldMatcher {

    @Override
    public List<DynamicObject> match(DynamicObject[] objects, DynamicObject verifBill) {

        // Null or empty input gives a new empty list.
        if (ArrayUtils.isEmpty(objects)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        if (!"itc_taxfile".equals(objects[0].getDynamicObjectType().getName())) {
            return Lists.newArrayList(objects);
        }

        //个税档案，只取最大日期
        //默认最大日期相同，取个税单位符合的
        long taxUnitId = verifBill.getLong("taxunit_r41.id");
        boolean unitIdMatch = false;

        // Sorts by bsed, newest first, so the loop can stop at the first older record. A null bsed
        // would fail here.
        objects = Arrays.stream(objects).sorted((o1, o2) -> o2.getDate("bsed").compareTo(o1.getDate("bsed")))
                .toArray(DynamicObject[]::new);

        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(objects.length);
        Date maxBsed = objects[0].getDate("bsed");

        for (DynamicObject object : objects) {
            Date bsed = object.getDate("bsed");
            if (bsed.before(maxBsed)) {
                break;
            }
            long oldTaxUnitId = object.getLong("taxunit.id");
            //有符合值，之后只取个税单位相等的
            if (taxUnitId == oldTaxUnitId) {
                unitIdMatch = true;
            }
            result.add(object);
        }

        if (unitIdMatch) {
            result.removeIf(ele -> ele.getLong("taxunit.id") != taxUnitId);
        }

        return result;
    }

}
