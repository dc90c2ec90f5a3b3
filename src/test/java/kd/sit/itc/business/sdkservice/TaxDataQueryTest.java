/*
 * Exercises ITaxDataQueryServiceImpl. The data are TaxFileData's files plus two tax data basic
 * rows and three tax data rows of 202502, each with items 81 and 82. The tests pin down which rows
 * each list query returns and in what order, whether item values come from itemvalue or calvalue,
 * and how employee fields are read at tax time through the basic row or currently through the
 * file.
 */
package kd.sit.itc.business.sdkservice;

import static kd.sit.itc.business.StoreData.rowWithId;
import static kd.sit.itc.business.StoreData.set;
import static kd.sit.itc.business.StoreData.unsaved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileData;

class TaxDataQueryTest {

    private final ITaxDataQueryServiceImpl service = new ITaxDataQueryServiceImpl();

    /** Tax data 8001 (abandoned twin 8002) of basic 7001 / file version 1001, 8003 of basic 7002 / version 2001. */
    @BeforeEach
    void setUp() {
        // files() clears the store itself, so it must run before the rows below are saved.
        TaxFileData.files();
        rowWithId("itc_taxdatabasic", 7001, "taxfile", 1001L, "employeevid", 11L);
        rowWithId("itc_taxdatabasic", 7002, "taxfile", 2001L, "employeevid", 12L);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
        for (long id : new long[]{8001, 8002, 8003}) {
            // 8002 differs from 8001 only in status "E"; 8003 belongs to file version 2001 and
            // basic row 7002.
            DynamicObject data = unsaved("itc_taxdata", "id", id, "status", id == 8002 ? "E" : "A", "yearmonth", 202502,
                "taxfile", id == 8003 ? 2001L : 1001L, "taxdatabasic", id == 8003 ? 7002L : 7001L);
            // Each row gets items 81 and 82 with itemvalue "<id>-<item>" and calvalue "c<item>",
            // for example "8001-81" and "c81", so every assertion shows which column was read.
            for (long item = 81; item <= 82; item++) {
                set(data.getDynamicObjectCollection("entryentity").addNew(), "taxitem", item, "itemvalue", id + "-" + item,
                    "calvalue", "c" + item);
            }
            helper.saveOne(data);
        }
    }

    private static List<String> ids(DynamicObjectCollection rows, String prop) {
        // Turns each row into "id:value" so that order and content are checked in one list.
        return rows.stream().map(row -> row.get("id") + ":" + row.get(prop)).collect(Collectors.toList());
    }

    @Test
    void queryTaxDataListAnswersTheLiveRowsAndByIdAllRows() {
        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("yearmonth", "=", 202502)));
        // The status "E" row 8002 is left out, and 8003 comes before 8001 although no order is
        // given; taxfile.number resolves to TF-12 and TF-11.
        assertEquals(List.of("8003:TF-12", "8001:TF-11"),
            ids(service.queryTaxDataList(new ArrayList<>(List.of("taxfile.number")), filters, null, false), "taxfile.number"));
        // Asked by id, with order "id" and the true flag, the query also returns 8002, ahead of
        // 8001.
        assertEquals(List.of("8002:202502", "8001:202502"),
            ids(service.queryTaxDataListById(new ArrayList<>(List.of("yearmonth")), List.of(8001L, 8002L), "id", true), "yearmonth"));
    }

    @Test
    void queryTaxDataListWithoutFilterAnswersNothing() {
        // An empty filter list gives an empty result, not every row.
        assertTrue(service.queryTaxDataList(new ArrayList<>(List.of("id")), new ArrayList<>(), null, false).isEmpty());
    }

    @Test
    void queryTaxDataItemsAnswersTheAskedItems() {
        // With true the query reads itemvalue and returns only the items asked for; with false it
        // reads calvalue.
        assertEquals(Map.of(8001L, Map.of(81L, "8001-81"), 8003L, Map.of(81L, "8003-81")),
            service.queryTaxDataItems(List.of(8001L, 8003L), List.of(81L), true));
        assertEquals(Map.of(8001L, Map.of(81L, "c81", 82L, "c82")),
            service.queryTaxDataItems(List.of(8001L), List.of(81L, 82L), false));
    }

    @Test
    void employeeInfosAtTaxTimeAndCurrent() {
        // Keys are tax data ids, and the "id" asked for is the basic row's id: 8003 gives 7002.
        Map<Long, Map<String, Object>> his = service.queryHisEmployeeInfos(List.of(8001L, 8003L), List.of("id", "taxfile.number"));
        assertEquals("TF-11", his.get(8001L).get("taxfile.number"));
        assertEquals(7002L, his.get(8003L).get("id"));

        // Keys are tax file boids. 1000 gets the "New" overseas person version, while 2000 has no
        // overseas person, so that key is missing rather than null.
        Map<Long, Map<String, Object>> current = service.queryCurrentEmployeeInfos(List.of(1000L, 2000L),
            List.of("taxfile.number", "employeevid.name", "overseasperson.chinesename"));
        assertEquals(Map.of("taxfile.number", "TF-11", "employeevid.name", "Emp11", "overseasperson.chinesename", "New"), current.get(1000L));
        assertEquals("Emp12", current.get(2000L).get("employeevid.name"));
        assertFalse(current.get(2000L).containsKey("overseasperson.chinesename"));
    }
}
