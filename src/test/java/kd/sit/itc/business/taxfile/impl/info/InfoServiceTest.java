/*
 * Checks that the info services return, for each file boid and date, the version the test expects.
 * Boid 1000 on 2025-03-01 maps to version 1001, and boid 2000 on 2025-12-31 maps to 2001. The
 * oversea-person service gives one name when asked by date and another when asked about loaded
 * version 1002. The person service maps employee$percrenumber to percrenumber and finds nothing
 * for name.
 */
package kd.sit.itc.business.taxfile.impl.info;

import static kd.sit.itc.business.StoreData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileData;

class InfoServiceTest {

    @BeforeEach
    void setUp() {
        // Reloads the shared tax file fixture before the test.
        TaxFileData.files();
    }

    @Test
    void infoServicesAnswerTheVersionCoveringTheDate() {
        Map<Long, DynamicObject> files = new TaxFileServiceImpl().getRelatedInfo(Set.of(1000L, 2000L),
            Map.of(1000L, day("2025-03-01"), 2000L, day("2025-12-31")), Set.of("id", "boid", "number", "status", "bsed", "bsled"));
        assertEquals(1001L, files.get(1000L).getLong("id"));
        assertEquals(2001L, files.get(2000L).getLong("id"));

        OverseaPersonServiceImpl oversea = new OverseaPersonServiceImpl();
        assertEquals("Old", oversea.getRelatedInfo(Set.of(1000L), Map.of(1000L, day("2025-03-01")), Set.of("chinesename"))
            .get(1000L).getString("chinesename"));
        List<DynamicObject> version = List.of(new HRBaseServiceHelper("itc_taxfile").loadOne(1002L));
        // The requested fields include overseaperson$bsed alongside chinesename.
        assertEquals(List.of("New"), oversea.findAttInfoByFile(version, Set.of("chinesename", "overseaperson$bsed")).stream()
            .map(row -> row.getString("chinesename")).collect(Collectors.toList()));

        ItcPersonServiceImpl person = new ItcPersonServiceImpl();
        assertEquals("percrenumber", person.fieldNameMap().get("employee$percrenumber"));
        assertTrue(person.findAttInfoByFile(version, Set.of("name")).isEmpty());
    }
}
