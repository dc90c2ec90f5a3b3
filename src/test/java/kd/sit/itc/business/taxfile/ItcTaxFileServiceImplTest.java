/*
 * Checks ItcTaxFileServiceImpl.saveTaxFile. Each map under "data" must become a draft tax file
 * with status "A", and the answer pairs each new id with the caller's tmpid. A request without
 * data is refused with a message and saves nothing. setUp saves the payer type and employee type
 * base data that the items name.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.StoreData.id;
import static kd.sit.itc.business.StoreData.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ItcTaxFileServiceImplTest {

    private long payerTypeId;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        payerTypeId = saveBaseData("itc_taxpayertype", "01");
        saveBaseData("itc_emptype", "E1");
    }

    /**
     * Audited ("C") and enabled base data whose number and name are equal, so a lookup by either
     * finds it.
     */
    static long saveBaseData(String entity, String number) {
        return id(entity, "number", number, "name", number, "status", "C", "enable", "1");
    }

    private static Map<String, Object> item(String number, long tmpId, Object payerType) {
        // Employee 11 and tax unit 21 are bare ids with no saved rows; tmpid lets the caller match
        // each answer to its item.
        return map("number", number, "employee", 11L, "taxunit", 21L, "bsed", "2026-01-01", "taxpayertype", payerType,
            "emptype", "E1", "tmpid", tmpId);
    }

    @Test
    void saveTaxFileCreatesDraftFilesAndAnswersTheirIds() {
        // Item one names its payer type by the number "01" and item two by its id; both must end
        // with the same taxpayertypetmp.
        Map<String, Object> params = map("data", new ArrayList<>(Arrays.asList(item("TF-1", 1L, "01"), item("TF-2", 2L, payerTypeId))));

        Map<String, Object> result = new ItcTaxFileServiceImpl().saveTaxFile(params);

        // Answer items are expected in request order, and the loop compares them with the files
        // sorted by number.
        List<Map<String, Object>> items = (List<Map<String, Object>>) result.get("data");
        DynamicObject[] files = new HRBaseServiceHelper("itc_taxfile").query("id,number,status,taxpayertypetmp",
            new QFilter[]{new QFilter("number", "in", new String[]{"TF-1", "TF-2"})}, "number");
        assertEquals(2, files.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(files[i].getPkValue(), items.get(i).get("id"));
            assertEquals((long) (i + 1), items.get(i).get("tmpid"));
            assertEquals("A", files[i].getString("status"));
            assertEquals(payerTypeId, files[i].getLong("taxpayertypetmp.id"));
        }
    }

    @Test
    void saveTaxFileWithoutDataIsRefused() {
        Map<String, Object> result = new ItcTaxFileServiceImpl().saveTaxFile(new HashMap<>());

        assertFalse((Boolean) result.get("success"));
        assertEquals("参数不完整", result.get("message"));
        // The refused request must not have saved any tax file.
        assertTrue(new HRBaseServiceHelper("itc_taxfile").query("id", new QFilter[0]).length == 0);
    }
}
