package kd.sit.itc.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class Iss4SaveConfMsgConsumerTest {

    private static final String APP = "17/+CT1QBPNP";
    private final List<String> acked = new ArrayList<>();
    private long p1;
    private long p2;
    private DynamicObject[] files;

    static DynamicObject row(String entity, Object... kv) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        helper.saveOne(row);
        return row;
    }

    /** A relation of the app whose rule gives the value, naming entity.field of the persons found through personField. */
    static void relation(String value, String... entityFieldPersonField) {
        DynamicObject rule = row("hrcs_anonymousrule", "params", "{\"value\":\"" + value + "\"}",
                "handleclass", "kd.hr.hbp.business.service.privacy.AnonymousPrivacyRule");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_privacyrelation");
        DynamicObject relation = helper.generateEmptyDynamicObject();
        relation.set("bizappid", APP);
        relation.set("datasubjectidtype", "1");
        relation.set("enable", "1");
        relation.set("anonymousid", rule);
        for (int i = 0; i < entityFieldPersonField.length; i += 3) {
            DynamicObject entry = relation.getDynamicObjectCollection("entityentry").addNew();
            entry.set("entity", row("hrcs_entityobject", "number", entityFieldPersonField[i]));
            entry.set("privacyfield", entityFieldPersonField[i + 1]);
            entry.set("personfield", entityFieldPersonField[i + 2]);
            entry.set("personfieldtype", "1");
        }
        helper.saveOne(relation);
    }

    @BeforeEach
    void setUp() {
        DataStore.clear();
        p1 = row("hrpi_person", "number", "P1").getLong("id");
        p2 = row("hrpi_person", "number", "P2").getLong("id");
        long p3 = row("hrpi_person", "number", "P3").getLong("id");
        files = new DynamicObject[]{row("itc_taxfile", "person", p1, "percrenumber", "A1"),
                row("itc_taxfile", "person", p2, "percrenumber", "A2"), row("itc_taxfile", "person", p3, "percrenumber", "A3")};
        for (DynamicObject file : files) {
            row("itc_taxcontact", "taxfile", file, "phone", "139");
            row("itc_overseasperson", "taxfile", file, "firstentrydate", Date.valueOf("2020-05-05"));
        }
        relation("***", "itc_taxfile", "percrenumber", "person", "itc_taxcontact", "phone", "taxfile");
        relation("2000-01-01", "itc_overseasperson", "firstentrydate", "taxfile");
        row("hrcs_retaineddueperson", "bizappid", APP, "datasubjectidtype", "1", "datasubjectid", p1);
        row("hrcs_retaineddueperson", "bizappid", APP, "datasubjectidtype", "1", "datasubjectid", p2);
    }

    static List<Object> values(String entity, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(entity).query(field, new kd.bos.orm.query.QFilter[0], "id")) {
            values.add(row.get(field));
        }
        return values;
    }

    @Test
    void consumeMessageAnonymisesThePersonsAndAcks() {
        new SaveConfMsgConsumer().consumeMessage(Map.of("bizAppId", APP, "dataSubjectIdType", "1",
                "dataSubjectIds", List.of(p1, p2)), "m1", false, acked::add);

        assertEquals(List.of("***", "***", "A3"), values("itc_taxfile", "percrenumber"));
        assertEquals(List.of("***", "***", "139"), values("itc_taxcontact", "phone"));
        assertEquals(List.of(Date.valueOf("2000-01-01"), Date.valueOf("2000-01-01"), Date.valueOf("2020-05-05")), values("itc_overseasperson", "firstentrydate"));
        assertEquals(List.of("1", "1"), values("hrcs_retaineddueperson", "execstatus"));
        assertEquals(List.of("m1"), acked);
    }

    @Test
    void incompleteMessageIsLeftUnacked() {
        new SaveConfMsgConsumer().consumeMessage(Map.of("bizAppId", APP, "dataSubjectIdType", "1"), "m2", false, acked::add);

        assertEquals(List.of("A1", "A2", "A3"), values("itc_taxfile", "percrenumber"));
        assertEquals(Arrays.asList(null, null), values("hrcs_retaineddueperson", "execstatus"));
        assertEquals(List.of(), acked);
    }
}
