/*
 * Checks SaveConfMsgConsumer. It is given a message that names an app, a data subject id type and
 * person ids. It must write the value of each of that app's anonymous rules over the privacy
 * fields of those persons' tax records, set execstatus to "1" on their retained-due rows, and
 * acknowledge the message id. setUp clears the store and then saves three persons with their tax
 * files, contacts and overseas person rows, two privacy relations, and retained-due rows for the
 * first two persons only. Each test calls consumeMessage once and reads the fields back in id
 * order. A message without subject ids must change nothing and stay unacknowledged.
 */
package kd.sit.itc.business.mq;

import static kd.sit.itc.business.StoreData.id;
import static kd.sit.itc.business.StoreData.row;
import static kd.sit.itc.business.StoreData.set;
import static kd.sit.itc.business.StoreData.unsaved;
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

class SaveConfMsgConsumerTest {

    /**
     * The same app id goes into every rule relation, every retained-due row and every message, so
     * they all belong to one app.
     */
    private static final String APP = "17/+CT1QBPNP";
    /**
     * Collects the message ids handed to the ack callback, which consumeMessage receives as
     * acked::add.
     */
    private final List<String> acked = new ArrayList<>();
    private long p1;
    private long p2;
    private DynamicObject[] files;

    /** A relation of the app whose rule gives the value, naming entity.field of the persons found through personField. */
    static void relation(String value, String... entityFieldPersonField) {
        // The rule is saved first so that the still unsaved relation can point at it through
        // anonymousid.
        DynamicObject rule = row("hrcs_anonymousrule", "params", "{\"value\":\"" + value + "\"}",
                "handleclass", "kd.hr.hbp.business.service.privacy.AnonymousPrivacyRule");
        DynamicObject relation = unsaved("hrcs_privacyrelation", "bizappid", APP, "datasubjectidtype", "1", "enable", "1",
                "anonymousid", rule);
        // The varargs are read in triples of entity, field and person field: relation("***",
        // "itc_taxfile", "percrenumber", "person") gives one entry whose persons are found through
        // the file's person field.
        for (int i = 0; i < entityFieldPersonField.length; i += 3) {
            set(relation.getDynamicObjectCollection("entityentry").addNew(),
                    "entity", row("hrcs_entityobject", "number", entityFieldPersonField[i]),
                    "privacyfield", entityFieldPersonField[i + 1], "personfield", entityFieldPersonField[i + 2], "personfieldtype", "1");
        }
        // The relation is saved only after every entry has been added, so the entries are stored
        // with it.
        new HRBaseServiceHelper("hrcs_privacyrelation").saveOne(relation);
    }

    @BeforeEach
    void setUp() {
        // Clearing the store keeps rows from earlier tests out of the id-ordered reads in values.
        DataStore.clear();
        p1 = id("hrpi_person", "number", "P1");
        p2 = id("hrpi_person", "number", "P2");
        // P3 gets tax rows but no retained-due row, so the consumer must leave its values as
        // saved.
        long p3 = id("hrpi_person", "number", "P3");
        files = new DynamicObject[]{row("itc_taxfile", "person", p1, "percrenumber", "A1"),
                row("itc_taxfile", "person", p2, "percrenumber", "A2"), row("itc_taxfile", "person", p3, "percrenumber", "A3")};
        for (DynamicObject file : files) {
            row("itc_taxcontact", "taxfile", file, "phone", "139");
            row("itc_overseasperson", "taxfile", file, "firstentrydate", Date.valueOf("2020-05-05"));
        }
        // Tax file number and contact phone share one relation with the value "***"; the contact
        // reaches its person through its taxfile field.
        relation("***", "itc_taxfile", "percrenumber", "person", "itc_taxcontact", "phone", "taxfile");
        // A second relation writes "2000-01-01" over the overseas first entry date, reaching the
        // person through taxfile.
        relation("2000-01-01", "itc_overseasperson", "firstentrydate", "taxfile");
        // Only p1 and p2 are due, the same two ids the full message sends.
        row("hrcs_retaineddueperson", "bizappid", APP, "datasubjectidtype", "1", "datasubjectid", p1);
        row("hrcs_retaineddueperson", "bizappid", APP, "datasubjectidtype", "1", "datasubjectid", p2);
    }

    static List<Object> values(String entity, String field) {
        List<Object> values = new ArrayList<>();
        // Rows are sorted by id; the expected lists assume ids follow the save order in setUp, so
        // positions 0 to 2 belong to P1 to P3.
        for (DynamicObject row : new HRBaseServiceHelper(entity).query(field, new kd.bos.orm.query.QFilter[0], "id")) {
            values.add(row.get(field));
        }
        return values;
    }

    @Test
    void consumeMessageAnonymisesThePersonsAndAcks() {
        // A complete message: the app, subject id type "1" as saved in the relations and
        // retained-due rows, and the ids of P1 and P2.
        new SaveConfMsgConsumer().consumeMessage(Map.of("bizAppId", APP, "dataSubjectIdType", "1",
                "dataSubjectIds", List.of(p1, p2)), "m1", false, acked::add);

        // Only the first two of the three rows change; A3 of P3 stays.
        assertEquals(List.of("***", "***", "A3"), values("itc_taxfile", "percrenumber"));
        assertEquals(List.of("***", "***", "139"), values("itc_taxcontact", "phone"));
        // The rule's date text ends up as the same java.sql.Date that a saved date would give.
        assertEquals(List.of(Date.valueOf("2000-01-01"), Date.valueOf("2000-01-01"), Date.valueOf("2020-05-05")), values("itc_overseasperson", "firstentrydate"));
        assertEquals(List.of("1", "1"), values("hrcs_retaineddueperson", "execstatus"));
        assertEquals(List.of("m1"), acked);
    }

    @Test
    void incompleteMessageIsLeftUnacked() {
        // The dataSubjectIds key is absent.
        new SaveConfMsgConsumer().consumeMessage(Map.of("bizAppId", APP, "dataSubjectIdType", "1"), "m2", false, acked::add);

        assertEquals(List.of("A1", "A2", "A3"), values("itc_taxfile", "percrenumber"));
        // execstatus is still null on both rows; List.of rejects null elements, hence
        // Arrays.asList.
        assertEquals(Arrays.asList(null, null), values("hrcs_retaineddueperson", "execstatus"));
        assertEquals(List.of(), acked);
    }
}
