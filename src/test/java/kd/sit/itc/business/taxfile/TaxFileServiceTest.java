/*
 * Tests ItcTaxFileServiceImpl on the fixture files that TaxFileData.files() stores before each
 * test: files 1000, 2000 and 3000 with versions such as 1001, 1002 and 2001. synTaxFileData is
 * driven through synTaxFiles, which first stores the base data each sync item points at and then
 * indexes the answers by sourceid. The other tests read files, versions and their props through
 * the find and match methods. They also cover validateSalaryTaxFileRel, the key-info loaders and
 * TaxFileQueryServiceHelper.queryTaxFileBoByEmp.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.StoreData.day;
import static kd.sit.itc.business.StoreData.map;
import static kd.sit.itc.business.StoreData.rowWithId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;

class TaxFileServiceTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh service and helper.
     */
    private final ItcTaxFileServiceImpl service = new ItcTaxFileServiceImpl();

    private final HRBaseServiceHelper files = new HRBaseServiceHelper("itc_taxfile");

    @BeforeEach
    void setUp() {
        TaxFileData.files();
    }

    /**
     * Builds one sync item with fixed references: tax unit 21, tax region 31, org 41, payer type
     * 61 and employment type 71. These match the rows synTaxFiles stores, so only the employee,
     * group, start date and status vary.
     */
    private static Map<String, Object> syn(long sourceId, long emp, long group, String bsed, String status) {
        return map("sourceid", sourceId, "taxcontact", map("taxpayernum", "TP" + emp),
            "employment", map("taxpayertype", 61L, "emptype", 71L),
            "taxfile", map("employee", emp, "taxregion", 31L, "taxunit", 21L, "org", 41L, "empgroup", group,
                "taxstatus", "1", "bsed", day(bsed), "status", status));
    }

    /** synTaxFileData's answers by sourceid. */
    @SafeVarargs
    private Map<Long, Map<String, Object>> synTaxFiles(Map<String, Object>... items) {
        // The array order fixes each entity's id: i = 0 gives the tax unit 21, i = 3 gives the
        // employee group 51, and i = 5 gives the employment type 71. This matches the references
        // syn writes.
        String[] entities = {"hbss_taxunit", "bd_country", "bos_org", "hbss_empgroup", "itc_taxpayertype", "itc_emptype"};
        for (int i = 0; i < entities.length; i++) {
            // ids 21, 31, ..., 71; the business field is read of the employee group only
            rowWithId(entities[i], 21 + 10 * i, "status", "C", "enable", true, "bussinessfield", 107030L);
        }
        rowWithId("hbss_bussinessfield", 107030, "number", "BF");
        // The items go in as a mutable list, and each answer carries back its sourceid.
        // Collectors.toMap would throw if two items shared a sourceid.
        Map<String, Object> result = service.synTaxFileData(map("data", new ArrayList<>(Arrays.asList(items))));
        return ((List<Map<String, Object>>) result.get("data")).stream()
            .collect(Collectors.toMap(answer -> (Long) answer.get("sourceid"), answer -> answer));
    }

    @Test
    void synTaxFileDataSavesVersionsInDateOrderAndUpdatesAuditedFiles() {
        // Employee 13 has no file yet and sends two items, the later date first. Employee 11
        // already has the audited file 1000.
        Map<Long, Map<String, Object>> answers = synTaxFiles(syn(1, 13, 51, "2025-03-01", null),
            syn(2, 13, 51, "2025-01-01", null), syn(3, 11, 51, "2026-02-01", "C"));

        answers.values().forEach(answer -> assertEquals("1", answer.get("operationstatus")));
        Object newFileId = answers.get(1L).get("taxfileid");
        // Both items of employee 13 end in one new file.
        assertEquals(newFileId, answers.get(2L).get("taxfileid"));
        DynamicObject newFile = files.loadOne(newFileId);
        // The new file shows 2025-03-01, although the 2025-01-01 item came after it. The versions
        // are saved in date order, so the latest becomes the file's own data.
        assertEquals(day("2025-03-01"), newFile.getDate("bsed"));
        assertEquals("A", newFile.getString("status"));
        // The item for employee 11 updates existing file 1000 rather than creating one, and moves
        // its bsed to 2026-02-01.
        assertEquals(1000L, answers.get(3L).get("taxfileid"));
        assertEquals(day("2026-02-01"), files.loadOne(1000L).getDate("bsed"));
    }

    @Test
    void synTaxFileDataRefusesUnknownBaseDataAndSubmittedFiles() {
        DynamicObject submitted = files.loadOne(2000L);
        // Putting file 2000 in status B makes the following sync for employee 12 hit the
        // submitted-file refusal.
        submitted.set("status", "B");
        files.saveOne(submitted);

        // Item 4 targets employee 12's submitted file, and item 5 names group 99, which
        // synTaxFiles never stores.
        Map<Long, Map<String, Object>> answers = synTaxFiles(syn(4, 12, 51, "2026-02-01", null),
            syn(5, 11, 99, "2026-02-01", null));

        assertEquals("个税档案状态为已提交,操作失败。", answers.get(4L).get("errormsg"));
        assertTrue(((String) answers.get(5L).get("errormsg")).contains("empgroup"));
        for (Map<String, Object> answer : answers.values()) {
            assertEquals("1020", answer.get("errorcode"));
            assertEquals("0", answer.get("operationstatus"));
            assertNull(answer.get("taxfileid"));
        }
        // File 1000 keeps its fixture date 2025-06-01, so neither refused item wrote anything.
        assertEquals(day("2025-06-01"), files.loadOne(1000L).getDate("bsed"));
    }

    private static Map<Long, Map<String, Object>> data(Map<String, Object> result) {
        // The cast is unchecked; these methods put a map keyed by id under data.
        return (Map<Long, Map<String, Object>>) result.get("data");
    }

    @Test
    void taxFileLookUpsGatherTheVersionsAndTheirSubEntities() {
        Set<String> props = Set.of("number", "name", "chinesename");
        // Results are keyed by the file id, with the name and number of the current version, as
        // the TF-11b number and New chinesename show.
        Map<Long, Map<String, Object>> found = data(service.findTaxFiles(List.of(1000L, 2000L), new HashSet<>(props), false, true));
        assertEquals("TF-11b", found.get(1000L).get("number"));
        assertEquals("Person11", found.get(1000L).get("name"));
        assertEquals("New", found.get(1000L).get("chinesename"));
        assertEquals("TF-12", found.get(2000L).get("number"));

        // For employee 12 only file 2000 comes back.
        assertEquals(Set.of(2000L), data(service.findTaxFilesOfEmployee(12L, new HashSet<>(props), false, Set.of(3000L))).keySet());

        // With useHis set, the ids are version ids, so version 1001 answers with its own older
        // chinesename.
        Map<Long, Map<String, Object>> byId = data(service.findPropOfTaxFile(map("props", props, "data", List.of(1001L, 2001L), "useHis", 1)));
        assertEquals("Old", byId.get(1001L).get("chinesename"));
        assertEquals("TF-12", byId.get(2001L).get("number"));

        TaxPeriodEntity february = new TaxPeriodEntity(1L, day("2025-02-01"), day("2025-02-28"), true);
        // For February 2025 each file is matched to the version in force then, 1001 and 2001, and
        // the answer is keyed by the file id.
        Map<Long, Map<String, Object>> matched = data(service.matchCalTaxFiles(List.of(1000L, 2000L), february, new HashSet<>(props)));
        assertEquals(1001L, matched.get(1000L).get("id"));
        assertEquals(2001L, matched.get(2000L).get("id"));

        Map<Long, Map<Long, Object>> versions = (Map<Long, Map<Long, Object>>) service.findTaxFile(1000L, null, false).get("data");
        // findTaxFile on file 1000 lists both of its versions.
        assertEquals(Set.of(1001L, 1002L), versions.get(1000L).keySet());
    }

    @Test
    void validateSalaryTaxFileRelRefusesAnOverlappingFile() {
        // Files 1000 and 2000 overlap in time, so the link is refused and the message names the
        // existing file's number.
        Map<String, Object> refused = service.validateSalaryTaxFileRel(map("oldTaxFileIds", new HashSet<>(Set.of(1000L)), "newTaxFileId", 2000L));
        assertEquals(Boolean.FALSE, refused.get("success"));
        assertEquals("在同一时间段内已关联正常算税的个税档案TF-11，请重新选择。", refused.get("message"));

        // The new id may be given as a string, and 2000 with 3000 does not overlap, so the link is
        // accepted.
        Map<String, Object> accepted = service.validateSalaryTaxFileRel(map("oldTaxFileIds", new HashSet<>(Set.of(2000L)), "newTaxFileId", "3000"));
        assertEquals(Boolean.TRUE, accepted.get("success"));
    }

    @Test
    void keyInfoAndPropsComeFromEveryInfoService() {
        DynamicObject file = files.loadOne(1000L);
        Map<String, Object> keyInfo = service.loadTaxFileKeyInfo(new HashMap<>(), file, 1);
        assertEquals("TF-11", keyInfo.get("number"));
        assertEquals("ID11", keyInfo.get("percrenumber"));
        // With an empty map the overseas person comes from the file, 5002. In the next call the
        // 5001 passed in the map wins.
        assertEquals(5002L, keyInfo.get("overseaperson$id"));
        assertEquals(5001L, service.loadTaxFileKeyInfoByVid(map("overseaperson", 5001L), file, 1).get("overseaperson$id"));

        // Ids and props are grouped by kind, and the answer nests kind, then id, then prop.
        Map<String, Map<Long, Map<String, Object>>> props = service.findPropOfTaxFile(
            Map.of("taxfile", Set.of(1001L), "employee", Set.of(11L)),
            Map.of("taxfile", Set.of("number"), "employee", Set.of("employee$percrenumber")));
        assertEquals("TF-11", props.get("taxfile").get(1001L).get("number"));
        assertEquals("ID11", props.get("employee").get(11L).get("employee$percrenumber"));
    }

    @Test
    void queryTaxFileBoByEmpAnswersTheCurrentFilesOfTheEmployees() {
        Map<String, Object> result = TaxFileQueryServiceHelper.queryTaxFileBoByEmp(
            map("employees", new ArrayList<>(List.of(11, "12", 99L)), "selectProperties", "number"));

        Set<String> found = ((List<Map<String, Object>>) result.get("data")).stream()
            .map(file -> file.get("employee_id") + ":" + file.get("number")).collect(Collectors.toSet());
        assertEquals(Set.of("11:TF-11", "12:TF-12", "12:TF-12n"), found);
    }
}
