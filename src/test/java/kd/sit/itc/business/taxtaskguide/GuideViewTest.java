/*
 * Exercises the tax task guide view helpers, type helper and filter helper against a DataStore
 * seeded by RawDataReferTest's static builders. Each test first calls task(...), which clears the
 * store and refills the static task and cat fields that view and files read, so neither helper may
 * run before it. view builds a form view aimed at the current task, and files turns a filter list
 * into the comma-joined numbers of the matching personnel rows, so one string equality can check a
 * filter's effect.
 */
package kd.sit.itc.business.taxtaskguide;

import static kd.sit.itc.business.StoreData.row;
import static kd.sit.itc.business.taxtaskguide.task.RawDataReferTest.file;
import static kd.sit.itc.business.taxtaskguide.task.RawDataReferTest.task;
import static kd.sit.itc.business.taxtaskguide.task.RawDataReferTest.taxData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.RawDataReferTest;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

class GuideViewTest {

    /**
     * Reads RawDataReferTest.task and cat, which are null until task(...) has run; billlistap is
     * read back through getControl by the tests that need the list.
     */
    static StandInFormView view(String pageId) {
        FormShowParameter show = new FormShowParameter();
        show.setCustomParam("taxTaskId", RawDataReferTest.task.getPkValue());
        show.setCustomParam("stepCode", "step2");
        // The default tab is "tc" followed by the category id, which getStepCaseInfo is expected
        // to split into tab type "tc" and tab value equal to that id.
        show.setCustomParam("defTab", "tc" + RawDataReferTest.cat.getPkValue());
        StandInFormView view = new StandInFormView(pageId, show, null);
        view.addControl("tabap", new Tab());
        view.addControl("billlistap", new BillList(view));
        return view;
    }

    /** Numbers of the tax files whose personnel rows of the task pass the filters. */
    static String files(List<QFilter> filters) {
        // Copied so the caller's list is not extended, and the task filter keeps rows of other
        // tasks out of the result.
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("taxtask.id", "=", RawDataReferTest.task.getPkValue()));
        // Collectors.joining yields an empty string when no row matches, which is how the
        // unknown-employee case shows up as nothing between two bars.
        return Arrays.stream(new HRBaseServiceHelper("itc_taxdatabasic").load(all.toArray(new QFilter[0]), "taxfile.number"))
            .map(b -> b.getString("taxfile.number")).collect(Collectors.joining(","));
    }

    static List<QFilter> filters(QFilter... filters) {
        // List.of is immutable, so the filters are copied into an ArrayList that the helpers under
        // test can rewrite in place or append to.
        return new ArrayList<>(List.of(filters));
    }

    @Test
    void taskTypeHelperHidesPagesButtonsAndColumnsOfTheViewTask() {
        // Type "3" without declaration; the expectations below are the hidden pages, buttons and
        // columns configured for that type.
        task("3", false);
        assertEquals("3", TaxTaskTypeHelper.getTaxTaskType(view("type")));
        assertEquals(Set.of("step70tabpageap", "step80tabpageap"), TaxTaskTypeHelper.getHidePages((Long) RawDataReferTest.task.getPkValue()));
        assertEquals(Set.of("btn_feedback", "btn_declare"), TaxTaskTypeHelper.getHideBtns("itc_taxdatastep2", "3"));
        assertEquals(Set.of("reportstatus", "reportoprecord.showtime"), TaxTaskTypeHelper.getHideColumns("itc_taxdatastep2", "3"));
        assertEquals("itc_taxtaskimportguide", TaxTaskTypeHelper.getGuidePageByCode("2"));
        // Each of these three asserts a null result for an input with no configuration: the step1
        // list page, a task id that does not exist, and a null view.
        assertNull(TaxTaskTypeHelper.getHideColumns("itc_taxdatastep1", "3"));
        assertNull(TaxTaskTypeHelper.getHidePages(999L));
        assertNull(TaxTaskTypeHelper.getTaxTaskType(null));
    }

    @Test
    void employeeFilterRewritesEqualsAndNotEqualsIdsToNamesAndNumbers() {
        // Each file(...) call creates an employee named "N" plus the number with employee number
        // "E" plus the number, so F1 gives NF1 and EF1.
        task("1", true);
        long e1 = file("F1", "1").getLong("employee.id");
        long e2 = file("F2", "1").getLong("employee.id");
        file("F3", "1");
        Long task = (Long) RawDataReferTest.task.getPkValue();
        List<QFilter> both = filters(new QFilter("employeevid.id", "=", e1), new QFilter("employeevid.id", "!=", e2));
        List<QFilter> notEquals = filters(new QFilter("employeevid.id", "!=", e2));
        List<QFilter> unknown = filters(new QFilter("employeevid.id", "=", 999L));
        // setEmployeeFilter rewrites each list in place, so the lists are read again after this
        // loop.
        for (List<QFilter> list : List.of(both, notEquals, unknown)) {
            TaxTaskGuideViewFilter.setEmployeeFilter(list, task);
        }
        // An "=" id filter becomes name-in OR number-in, and a "!=" filter becomes name-not-in AND
        // number-not-in, both with values taken from the employee.
        assertEquals("[(employeevid.name in [NF1]) or (employeevid.empnumber in [EF1]), "
            + "(employeevid.name not in [NF2]) and (employeevid.empnumber not in [EF2])]", both.toString());
        // Worked through: both keeps F1 and excludes F2, giving "F1"; notEquals drops only F2,
        // giving "F1,F3"; the unknown id matches no row, giving "".
        assertEquals("F1|F1,F3|", files(both) + "|" + files(notEquals) + "|" + files(unknown));
        // An id with no employee in the task is left unrewritten.
        assertEquals("[(employeevid.id = 999)]", unknown.toString());
    }

    @Test
    void schemeTaxFileAndOrgFiltersFollowTheTask() {
        task("1", true);
        DynamicObject f1 = file("F1", "1");
        DynamicObject f2 = file("F2", "1");
        long e1 = f1.getLong("employee.id");
        // A second itc_taxfile row with F1's number and boid set to F1's id, so it acts as a new
        // version of F1; the next three lines repoint F1's personnel row at it.
        DynamicObject v2 = row("itc_taxfile", "number", "F1", "boid", f1.getPkValue());
        DynamicObject basic = new HRBaseServiceHelper("itc_taxdatabasic").queryOne("id", new QFilter[]{new QFilter("taxfile.id", "=", f1.getPkValue())});
        basic.set("taxfile", v2);
        new HRBaseServiceHelper("itc_taxdatabasic").saveOne(basic);
        Long task = (Long) RawDataReferTest.task.getPkValue();

        // A HashMap so setSchemeFilter can replace the "Id" entry; of the two employee numbers
        // only EF1 belongs to an employee of the task.
        Map<String, List<Object>> scheme = new HashMap<>(Map.of("Id", List.of("x"), "FieldName", List.of("employeevid.empnumber"), "Value", List.of("EF1", "EZ")));
        TaxTaskGuideViewFilter.setSchemeFilter(new FilterContainerSearchClickArgs(Map.of("schemefilter", List.of(scheme))), task);
        // The scheme's Id list is expected to be replaced by the string form of F1's employee id,
        // with EZ contributing nothing.
        assertEquals(List.of(String.valueOf(e1)), scheme.get("Id"));

        // The "=" filter on the old F1 id is expected to become the version v2, and the "in" list
        // to map F1 to v2, keep F2 and drop 999, which has no personnel row.
        List<QFilter> fileFilters = filters(new QFilter("taxfile.id", "=", f1.getPkValue()), new QFilter("taxfile.id", "in", List.of(f1.getPkValue(), f2.getPkValue(), 999L)));
        TaxTaskGuideViewFilter.setTaxFileFilter(fileFilters, "itc_taxdatabasic", task);
        assertEquals(List.of(v2.getPkValue(), List.of(v2.getPkValue(), f2.getPkValue())), List.of(fileFilters.get(0).getValue(), fileFilters.get(1).getValue()));
        // Only F1's row matches both rewritten filters, since it now references v2.
        assertEquals("F1", files(fileFilters));

        List<QFilter> orgFilters = filters();
        // Current user is still 7, made superuser by task(...), and this first call adds no
        // filter, so the single org filter asserted below comes from the second call.
        TaxTaskGuideViewFilter.addOrgFilterForTaxFile(orgFilters, "itc");
        RequestContext.get().setCurrUserId(8L);
        // User 8 gets org permission on itc_taxfile for orgs 11 and 12 only, which the second call
        // turns into an org-in filter.
        SITPermissionServiceHelper.grant(8L, "itc", "itc_taxfile", null, SITPermissionServiceHelper.ORG, List.of(11L, 12L));
        TaxTaskGuideViewFilter.addOrgFilterForTaxFile(orgFilters, "itc");
        assertEquals("[(org in [11, 12])]", orgFilters.toString());
    }

    @Test
    void viewHelperReadsTheStepConfirmsAndLoadsTaxData() {
        task("1", true);
        DynamicObject[] data = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            data[i] = taxData(file("F" + (i + 1), "1"), "refoprecord", "11");
            // F2 (i == 1) gets bizstatus C and F1 and F3 get B, which is what separates the export
            // result from the plain load below.
            data[i].set("bizstatus", i == 1 ? "C" : "B");
            new HRBaseServiceHelper("itc_taxdata").saveOne(data[i]);
        }
        DynamicObject basic = new HRBaseServiceHelper("itc_taxdatabasic").loadOne(data[0].get("taxdatabasic.id"));
        // Only F1's personnel row is marked as referenced, with srcrefnum "1" instead of the "0"
        // set by file(...).
        basic.set("srcrefnum", "1");
        new HRBaseServiceHelper("itc_taxdatabasic").saveOne(basic);
        StandInFormView view = view("view");
        BillList list = view.getControl("billlistap");
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        TaxTaskEntity entity = TaxTaskGuideViewHelper.getTaxTask(view).getData();
        TaxTaskGuideStepCaseInfo info = TaxTaskGuideViewHelper.getStepCaseInfo(view, entity);
        assertEquals("step2tc" + RawDataReferTest.cat.getPkValue(), info.getStepCode() + info.getTabType() + info.getTabValue());

        // Called first with nothing selected, which produces the one tip asserted below; the
        // rollback call later runs with rows selected and adds none.
        TaxTaskGuideViewHelper.showConfirmBeforePrepared(view, plugin, entity);
        // Selects the personnel row ids of F1 and F2, so the second prepared call sees two
        // records.
        list.setSelectedRows(ListSelectedRowCollection.of(data[0].get("taxdatabasic.id"), data[1].get("taxdatabasic.id")));
        TaxTaskGuideViewHelper.showConfirmBeforePrepared(view, plugin, entity);
        TaxTaskGuideViewHelper.showConfirmBeforeRollbackPrepared(view, plugin);
        assertEquals(List.of("请选择一条数据进行操作。"), view.getTipNotifications());
        assertEquals(true, view.getConfirms().get(0).message().startsWith("共选择2条记录，其中1条未导入"));
        // The prepared confirm is expected under callback id 80 and the rollback confirm under 81,
        // in that order.
        assertEquals("80/81", view.getConfirms().get(0).listener().getCallBackId() + "/" + view.getConfirms().get(1).listener().getCallBackId());

        ListDataProvider provider = new ListDataProvider();
        provider.setOrderByExpr("taxfile.number desc");
        provider.getQFilters().add(new QFilter("taxtask.id", "=", entity.getId()));
        TaxTaskGuideViewHelper.cacheFilterAndOrderBy(provider, view.getPageCache());
        assertEquals(provider.getQFilters().toString(), TaxTaskGuideViewHelper.fetchListDataProviderQFilters(view.getPageCache()).toString());
        ListDataProvider cleared = new ListDataProvider();
        // Caching a provider with no filters is expected to overwrite the earlier entry, so
        // reading back gives an empty list rather than the old filters.
        TaxTaskGuideViewHelper.cacheFilterAndOrderBy(cleared, view.getPageCache());
        assertEquals(List.of(), TaxTaskGuideViewHelper.fetchListDataProviderQFilters(view.getPageCache()));
        // Re-caches the provider, so loadTaxData below sees the task filter and the taxfile.number
        // desc order.
        TaxTaskGuideViewHelper.cacheFilterAndOrderBy(provider, view.getPageCache());
        list.getFilters().add(new QFilter("taxdatabasic.calstatus", "=", "1"));
        // Selects tax data ids of F1 and F2, unlike the personnel row ids selected earlier.
        list.setSelectedRows(ListSelectedRowCollection.of(data[0].getPkValue(), data[1].getPkValue()));
        String numbers = TaxTaskGuideViewHelper.loadTaxData(entity, info, list, false).stream().map(d -> d.getString("taxfile.number")).collect(Collectors.joining(","))
            + "|" + TaxTaskGuideViewHelper.loadTaxData(entity, info, list, true).stream().map(d -> d.getString("taxfile.number")).collect(Collectors.joining(","))
            + "|" + TaxTaskGuideViewHelper.loadTaxDataForExport(entity, info, list, false).stream().map(d -> d.getString("taxfile.number")).collect(Collectors.joining(","));
        // All three follow descending file number; with true only the two selected rows come back,
        // and the export list leaves out F2, the only row with bizstatus C.
        assertEquals("F3,F2,F1|F2,F1|F3,F1", numbers);
    }
}
