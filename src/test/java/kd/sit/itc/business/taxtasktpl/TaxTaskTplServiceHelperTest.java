/*
 * Checks that creating tax tasks from templates for one period gives exactly one task per
 * template, named after the template and the period, holding only template A's unit U2 and
 * template B's unit U3. A null period gives a failure message instead. Every row comes from the
 * static DataStore, so each test starts from an emptied store.
 */
package kd.sit.itc.business.taxtasktpl;

import static kd.sit.itc.business.taxtask.TaxTaskData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

class TaxTaskTplServiceHelperTest {

    @BeforeEach
    void setUp() {
        // DataStore is static and shared, so rows left by an earlier test would change which units
        // count as already used.
        DataStore.clear();
    }

    @Test
    void createsATaskPerTemplateWithItsFreeEnabledUnits() {
        long jan = period("202401", "2024-01-01", "2024-01-31");
        long used = unit("U1", true);
        long free = unit("U2", true);
        long other = unit("U3", true);
        // U1 is already in a task of the quarter 2024Q1, which covers January, so template A's
        // task must leave it out. U4, built with false, is left out as well, so only U2 remains.
        task(period("2024Q1", "2024-01-01", "2024-03-31"), used);
        long tplA = template("TA", "A", null, used, free, unit("U4", false));
        // Template B gives "工资" as its third argument, and that text shows up in its task name:
        // "深圳工资202401个税任务" against A's "深圳202401个税任务".
        long tplB = template("TB", "B", "工资", other);

        Map<String, Object> result = TaxTaskTplServiceHelper.creteTaxTaskByTaxTpl(jan, Arrays.asList(used, other), "1");

        assertEquals(Boolean.TRUE, result.get("success"));
        List<Long> ids = (List<Long>) result.get("data");
        assertEquals(2, ids.size());
        Set<Long> tpls = new HashSet<>();
        for (Long id : ids) {
            DynamicObject task = load("itc_taxtask", id);
            tpls.add(task.getLong("taxtasktpl"));
            // The returned ids come in no asserted order, so each task is matched to its template
            // through its taxtasktpl value.
            boolean byA = task.getLong("taxtasktpl") == tplA;
            assertEquals(byA ? "深圳202401个税任务" : "深圳工资202401个税任务", task.getLocaleString("name").getLocaleValue());
            assertEquals(jan, task.getLong("taxperiod"));
            assertEquals(1, task.getDynamicObjectCollection("taxtaskunitentry").size());
            assertEquals(byA ? free : other, task.getDynamicObjectCollection("taxtaskunitentry").get(0).getLong("taxunit"));
        }
        // Together with the size check of 2, this means each template produced exactly one task.
        assertEquals(Set.of(tplA, tplB), tpls);
        // With no period, only the message is checked; no task ids are looked at.
        assertEquals("接口入参个税期间为空。", TaxTaskTplServiceHelper.creteTaxTaskByTaxTpl(null, Collections.singletonList(used), "1").get("message"));
    }
}
