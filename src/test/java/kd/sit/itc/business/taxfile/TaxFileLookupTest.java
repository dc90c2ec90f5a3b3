/*
 * Exercises the static lookups of TaxFileServiceHelper against rows written into the in-memory
 * DataStore. The lookups cover base data maps and caches, date parsing, position records of
 * employees and mutex locks on sub-entities of a tax file. Each test builds its own rows after
 * setUp clears the store. The mutex test then feeds the found lock and two hand-made locks to
 * showMutexNotification and reads the tips the view collected.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.StoreData.day;
import static kd.sit.itc.business.StoreData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.StandInFormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

class TaxFileLookupTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * Reduces a result array to its number values in array order, so an assertion can check both
     * membership and order.
     */
    private static List<String> numbers(DynamicObject[] rows) {
        return Arrays.stream(rows).map(row -> row.getString("number")).toList();
    }

    @Test
    void baseDataCachesHoldAuditedEnabledRows() {
        long u1 = id("hbss_taxunit", "number", "U1", "status", "C", "enable", true);
        id("hbss_taxunit", "number", "U2", "status", "C", "enable", true);
        id("hbss_taxunit", "number", "U3", "status", "A", "enable", true);
        long sitGroup = id("hbss_empgroup", "number", "G1", "status", "C", "enable", true, "bussinessfield", 107030L);
        long otherGroup = id("hbss_empgroup", "number", "G2", "status", "C", "enable", true, "bussinessfield", 5L);
        long province = id("bd_admindivision", "number", "P1", "status", "C", "enable", true, "level", 1);
        long city = id("bd_admindivision", "number", "C1", "name", "市", "status", "C", "enable", true, "level", 2, "parent", province);
        Map<String, Map<Long, DynamicObject>> cache = new HashMap<>();

        Map<Object, DynamicObject> units = TaxFileServiceHelper.getBaseDataMap(List.of("hbss_taxunit")).get("hbss_taxunit");
        // Only the audited (status C) units U1 and U2 enter the map, and each is keyed twice, by
        // number and by id, which gives 4 entries. U3, which has status A, is absent.
        assertEquals(4, units.size());
        assertEquals(u1, units.get("U1").getLong("id"));
        assertEquals("U1", units.get(u1).getString("number"));
        // This filters on enable 1 and status C, so U3 is again left out and the rows come back as
        // U1 then U2.
        assertEquals(List.of("U1", "U2"), numbers(TaxFileServiceHelper.getDynamicObject(new HRBaseServiceHelper("hbss_taxunit"),
            "id,number", new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")})));
        assertEquals("G1", TaxFileServiceHelper.getBaseDataById("hbss_empgroup", sitGroup, cache).getString("number"));
        // Only the group whose bussinessfield is 107030 is found, and the group with 5 gives null
        // even though it is audited and enabled.
        assertNull(TaxFileServiceHelper.getBaseDataById("hbss_empgroup", otherGroup, cache));
        DynamicObject area = TaxFileServiceHelper.getAreaInfo("bd_admindivision", city, cache);
        // The area row carries the name, the level and the parent's id, here the province inserted
        // above.
        assertEquals("市|2|" + province, area.getString("name") + "|" + area.getInt("level") + "|" + area.getLong("parent.id"));
        // After a single getAreaInfo call the bd_admindivision cache holds two entries.
        assertEquals(2, cache.get("bd_admindivision").size());
        assertEquals(day("2024-03-05"), TaxFileServiceHelper.convert("2024-03-05 10:11:12"));
        // convert drops the time of day, so 10:11:12 on 2024-03-05 becomes that day, and text it
        // cannot parse gives null rather than an exception.
        assertNull(TaxFileServiceHelper.convert("not a date"));
    }

    @Test
    void employmentLookUpsReadTheLatestPrimaryPositions() {
        long e1 = id("hsbs_employee", "number", "E1", "empnumber", "E1");
        long e2 = id("hsbs_employee", "number", "E2", "empnumber", "E2");
        long a1 = id("hsbs_assignment", "employee", e1);
        long a2 = id("hsbs_assignment", "employee", e2);
        // The start dates make the order visible. R1 (2020) and R2 (2022) are primary and current,
        // R3 (2023) is not primary, and R5 (2024) is not current data.
        long r1 = id("hsbs_empposorgrel", "number", "R1", "employee", e1, "assignment", a1, "isprimary", true, "iscurrentdata", true, "startdate", day("2020-01-01"));
        long r2 = id("hsbs_empposorgrel", "number", "R2", "employee", e1, "assignment", a1, "isprimary", true, "iscurrentdata", true, "startdate", day("2022-01-01"));
        long r3 = id("hsbs_empposorgrel", "number", "R3", "employee", e1, "assignment", a1, "isprimary", false, "iscurrentdata", true, "startdate", day("2023-01-01"));
        long r4 = id("hsbs_empposorgrel", "number", "R4", "employee", e2, "assignment", a2, "isprimary", true, "iscurrentdata", true, "startdate", day("2021-01-01"));
        id("hsbs_empposorgrel", "number", "R5", "employee", e2, "assignment", a2, "isprimary", true, "iscurrentdata", false, "startdate", day("2024-01-01"));
        long globalPerson = id("hrpi_globalperson", "number", "GP");
        long hrEmployee = id("hrpi_employee", "globalperson", globalPerson);
        long e5 = id("hsbs_employee", "empnumber", "E5", "employee", hrEmployee, "assignment", a1);
        id("hsbs_employee", "empnumber", "E5", "boid", e5, "iscurrentversion", false);

        Map<String, List<DynamicObject>> experiences = TaxFileServiceHelper.getExperiences(Set.of(a1, a2));
        // Experiences are keyed by employee number and keep only primary, current rows, newest
        // start first. E1 therefore gets R2 then R1, and R3 is dropped.
        assertEquals(List.of(r2, r1), experiences.get("E1").stream().map(row -> row.getLong("id")).toList());
        assertEquals(List.of(r4), experiences.get("E2").stream().map(row -> row.getLong("id")).toList());
        // An empty assignment set gives an empty map.
        assertTrue(TaxFileServiceHelper.getExperiences(Set.of()).isEmpty());
        assertEquals(r2, TaxFileServiceHelper.getLastEmpPosorgrel(experiences.get("E1")).getLong("id"));
        // Read by assignment id, the list also holds the non-primary R3, and still puts the newest
        // start first: R3 (2023), R2 (2022), R1 (2020).
        assertEquals(List.of(r3, r2, r1), Arrays.stream(TaxFileServiceHelper.getExperiencesByAssignmentIdId(a1)).map(row -> row.getLong("id")).toList());
        DynamicObject[] employees = TaxFileServiceHelper.getEmployeeIdOrPIDsByEmpNumber(Set.of("E5", "E9"));
        // E5 has a second row that is not the current version and points at the first through
        // boid, and E9 has no row, so exactly one employee comes back.
        assertEquals(1, employees.length);
        assertEquals(globalPerson, employees[0].getLong("employee.globalperson.id"));
        assertEquals(a1, employees[0].getLong("assignment.id"));
    }

    @Test
    void mutexLockOfTheCurrentSubRowIsShownWithTheEditorsName() {
        long file = id("itc_taxfile", "number", "F1", "status", "C");
        long otherFile = id("itc_taxfile", "number", "F2", "status", "C");
        long card = id("itc_bankcard", "taxfile", file, "status", "C");
        // This is an older, non-current version of the same bank card. The lock below is found on
        // the current row's id.
        id("itc_bankcard", "taxfile", file, "status", "C", "boid", card, "iscurrentversion", false);
        long named = id("bos_user", "number", "U1", "name", "张三");
        long unnamed = id("bos_user", "number", "U2");
        // The lock row stores the entity, the card id and the user id as strings.
        id("bos_datamutex", "entitynumber", "itc_bankcard", "dataid", String.valueOf(card), "opkey", "modify",
            "userid", String.valueOf(named), "locktime", new Date());
        StandInFormView view = new StandInFormView("lock");

        BaseResult<MutexLockInfo> lock = TaxFileServiceHelper.muTextLock(file, "itc_bankcard");
        // Three notifications are sent but only two tips appear. The lock found for the card and
        // the lock held by a user without a name each add a tip, and the delete lock adds none.
        TaxFileServiceHelper.showMutexNotification(view, lock.getData());
        TaxFileServiceHelper.showMutexNotification(view, new MutexLockInfo("itc_bankcard", "1", "modify", String.valueOf(unnamed), null));
        TaxFileServiceHelper.showMutexNotification(view, new MutexLockInfo("itc_bankcard", "1", "delete", String.valueOf(named), null));

        assertEquals(String.valueOf(card), lock.getData().getDataId());
        // The second file has no bank card and no lock, so the lookup reports failure.
        assertFalse(TaxFileServiceHelper.muTextLock(otherFile, "itc_bankcard").isSuccess());
        // A user with a name is quoted in the tip, and a user without one gets the general
        // wording.
        assertEquals(List.of("张三正在编辑该记录，当前无法进行修改。", "网络互斥检测出有人正在编辑该记录，当前无法进行修改。"),
            view.getTipNotifications());
    }
}
