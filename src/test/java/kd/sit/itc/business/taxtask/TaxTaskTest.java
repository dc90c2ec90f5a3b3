/*
 * Tests TaxTaskAndTaxTaskTplHelper and KeyBizInfoChangedHelper on rows built by TaxTaskData, after
 * setUp empties the DataStore. The cases cover name samples from templates, template units already
 * used by a task in an overlapping period, disabled units, foreign currencies without a valid
 * exchange rate, and whether a new tax file version changed a key field.
 */
package kd.sit.itc.business.taxtask;

import static kd.sit.itc.business.StoreData.day;
import static kd.sit.itc.business.StoreData.id;
import static kd.sit.itc.business.StoreData.unsaved;
import static kd.sit.itc.business.taxtask.TaxTaskData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.changetypemodel.InfoChangeDo;
import kd.sit.itc.common.model.changetypemodel.OldNewValue;

class TaxTaskTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    @Test
    void nameSampleOfBothNameBodies() {
        DynamicObject jan = unsaved("sitbs_taxperiod", "name", "2024年1月");
        // Template A uses the period. The sample is the prefix, the period name and the suffix,
        // followed by _2 from the last argument.
        LocaleString byPeriod = TaxTaskAndTaxTaskTplHelper.setNameSample(load("itc_taxtasktpl", template("A1", "A", null)), jan, "2");
        // Template B with custom text and no period shows a bracketed placeholder where the period
        // name would go.
        LocaleString byCustom = TaxTaskAndTaxTaskTplHelper.setNameSample(load("itc_taxtasktpl", template("B1", "B", "工资")), null, null);

        assertEquals("深圳2024年1月个税任务_2", byPeriod.getLocaleValue());
        assertEquals("深圳2024年1月個稅任務_2", byPeriod.get("zh_TW"));
        assertEquals("深圳工资（期间名称）个税任务", byCustom.getLocaleValue());
        // Template B without custom text gives no sample, even when a period is given.
        assertNull(TaxTaskAndTaxTaskTplHelper.setNameSample(load("itc_taxtasktpl", template("B2", "B", null)), jan, null));
    }

    @Test
    void templateUnitWithATaskInAnOverlappingPeriodAndDisabledUnits() {
        long jan = period("202401", "2024-01-01", "2024-01-31");
        long quarter = period("2024Q1", "2024-01-01", "2024-03-31");
        long used = unit("U1", true);
        long free = unit("U2", true);
        // The task covers the quarter, which contains January, so U1 counts as used for the
        // January period. U2 has no task.
        task(quarter, used);
        DynamicObject tpl = load("itc_taxtasktpl", template("A1", "A", null, used, free, unit("U3", false)));

        List<DynamicObject> usedUnits = TaxTaskAndTaxTaskTplHelper.checkSameTaxPeriodTaxUnit(load("sitbs_taxperiod", jan), tpl);
        List<DynamicObject> enabled = TaxTaskAndTaxTaskTplHelper.checkTaxUnitEnableState(tpl);

        assertEquals(1, usedUnits.size());
        assertEquals(used, usedUnits.get(0).getLong("id"));
        // Enabled entries come back in template order U1, U2; the disabled U3 is left out.
        assertEquals(Arrays.asList(used, free), Arrays.asList(enabled.get(0).getLong("taxunit.id"), enabled.get(1).getLong("taxunit.id")));
    }

    @Test
    void currenciesWithoutRateAreReportedByName() {
        long cny = id("bd_currency", "id", 1L, "name", "人民币");
        long usd = id("bd_currency", "name", "美元");
        long eur = id("bd_currency", "name", "欧元");
        long jpy = id("bd_currency", "name", "日元");
        long table = id("bd_exratetable", "number", "R1");
        // The USD rate has no expiry, the EUR rate expires on 2023-12-31, and JPY has no rate at
        // all.
        id("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", BigDecimal.TEN, "effectdate", day("2023-01-01"));
        id("bd_exrate", "exratetable", table, "orgcur", cny, "cur", eur, "excval", BigDecimal.ONE,
                "effectdate", day("2023-01-01"), "expirydate", day("2023-12-31"));
        DynamicObject task = unsaved("itc_taxtask");
        for (long currency : new long[]{usd, eur, jpy}) {
            task.getDynamicObjectCollection("foreigncurrency").addNew().set("fbasedataid", currency);
        }

        Set<Long> selected = TaxTaskAndTaxTaskTplHelper.getSelectedCur(new HRBaseServiceHelper("bd_exrate").loadDynamicObjectArray(new QFilter[0]));
        // On 2024-01-31 the EUR rate has expired and JPY has none, so both names come back joined
        // in no fixed order. On 2023-06-30 only JPY is missing.
        String failMsg = TaxTaskAndTaxTaskTplHelper.ValidateCurAndRateDate(task, table, day("2024-01-31"));

        assertEquals(new HashSet<>(Arrays.asList(usd, eur)), selected);
        assertEquals(new HashSet<>(Arrays.asList("欧元", "日元")), new HashSet<>(Arrays.asList(failMsg.split("、"))));
        assertEquals("日元", TaxTaskAndTaxTaskTplHelper.ValidateCurAndRateDate(task, table, day("2023-06-30")));
    }

    @Test
    void keyFieldChangedVersusUnchangedBetweenTwoVersions() {
        long unit = unit("U1", true);
        long changedFile = file("F1", unit, "P1");
        long sameFile = file("F2", unit, "P2");
        // F1's new version changes percrenumber from P1 to Q1, which is expected to count as a key
        // change.
        InfoChangeDo changed = info(changedFile, version(changedFile, "Q1"));
        long sameVersion = version(sameFile, "P2");
        DynamicObject other = load("itc_taxfile", sameVersion);
        // F2's new version keeps P2 but changes taxstatus, which is expected not to count.
        other.set("taxstatus", "2");
        new HRBaseServiceHelper("itc_taxfile").updateOne(other);
        InfoChangeDo unchanged = info(sameFile, sameVersion);

        KeyBizInfoChangedHelper.judgeKeyBizInfoChanged(Arrays.asList(changed, unchanged));

        assertTrue(changed.isInfoChange());
        assertFalse(unchanged.isInfoChange());
    }

    /**
     * The change record is keyed by the old id, and its itc_taxfile entry holds the new id first
     * and the old id second.
     */
    private static InfoChangeDo info(long lastId, long newId) {
        InfoChangeDo info = new InfoChangeDo(lastId);
        info.getData().put("itc_taxfile", new OldNewValue(newId, lastId));
        return info;
    }
}
