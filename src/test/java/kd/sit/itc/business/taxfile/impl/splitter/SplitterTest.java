/*
 * Tests AbstractBillSplitter.doSplitBills. It takes tax file import bills with itc_taxcontact and
 * itc_bankcard entries and places the resulting rows in the context's info maps keyed by file id.
 * setUp seeds two audited files, a stored contact for F1 only, and an enabled current bank card
 * per employee; e1's card has a bank in province GD and sourcevid 91. The split helper registers
 * the bills in the context keyed by boid before splitting. A null-field map cached per user lets
 * an import clear named fields.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import static kd.sit.itc.business.StoreData.id;
import static kd.sit.itc.business.StoreData.row;
import static kd.sit.itc.business.StoreData.set;
import static kd.sit.itc.business.StoreData.unsaved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.DataStore;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

class SplitterTest {

    private long e1;
    private long e2;
    private DynamicObject f1;
    private DynamicObject f2;
    private long card1;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        RequestContext.get().setCurrUserId(4L);
        e1 = id("hsbs_employee", "empnumber", "E1");
        e2 = id("hsbs_employee", "empnumber", "E2");
        f1 = row("itc_taxfile", "number", "F1", "employee", e1, "org", id("bos_org", "number", "O1"), "status", "C");
        f2 = row("itc_taxfile", "number", "F2", "employee", e2, "status", "C");
        id("itc_taxcontact", "taxfile", f1, "phone", "13000000000", "email", "old@x.cn", "status", "C", "iscurrentversion", "1");
        long bank = id("bd_bebank", "province", id("bd_admindivision", "number", "GD"));
        card1 = id("hsbs_perbankcard", "employee", e1, "bankcardnum", "6222", "bankdeposit", bank, "sourcevid", 91L,
                "enable", "1", "status", "C", "iscurrentversion", "1");
        id("hsbs_perbankcard", "employee", e2, "bankcardnum", "7333", "enable", "1", "status", "C", "iscurrentversion", "1");
    }

    /** An import bill of the stored file: its header as stored, the given contact phone and bank card number. */
    static DynamicObject bill(DynamicObject file, String phone, String cardNum) {
        // Copying header fields keeps the bill in agreement with the stored file unless a test
        // alters them. The contact's taxpayernum is derived from the file number, for example
        // TP-F2.
        DynamicObject bill = unsaved("itc_taxfilebill");
        for (String field : new String[]{"id", "boid", "number", "employee", "org", "taxunit"}) {
            bill.set(field, file.get(field));
        }
        set(bill.getDynamicObjectCollection("itc_taxcontact").addNew(), "phone", phone, "taxpayernum", "TP-" + file.getString("number"));
        bill.getDynamicObjectCollection("itc_bankcard").addNew().set("bankcardnum", cardNum);
        return bill;
    }

    static BatchResult<DynamicObject> split(TaxFileOpContext ctx, DynamicObject... bills) {
        ctx.addExtraInfo(bills, b -> b.getLong("boid"));
        return AbstractBillSplitter.doSplitBills(List.of(bills), ctx);
    }

    @Test
    void splitFillsContactAndBankCardOfEachFile() {
        Map<String, Map<String, Set<String>>> nullFields = new HashMap<>();
        nullFields.put("F1", Map.of("itc_taxcontact", Set.of("email")));
        // The map tells the splitter to clear email of F1's contact. The 4 in the cache key
        // matches the current user set in setUp.
        HRAppCache.get("itc").put("ItcTaxFileImport_4_NullFieldMap", SerializationUtils.serializeToBase64(nullFields));
        TaxFileOpContext ctx = new TaxFileOpContext();
        DynamicObject b1 = bill(f1, "13900000000", "6222");
        // The empty phone on b2 leaves c2's phone null.
        DynamicObject b2 = bill(f2, "", "7333");

        BatchResult<DynamicObject> result = split(ctx, b1, b2);

        assertEquals(List.of(b1, b2), result.getSuccessResult());
        DynamicObject c1 = ctx.getInfo("itc_taxcontact").get(f1.getLong("id"));
        // F1 had a stored contact, so c1 comes from the database with the new phone and the email
        // cleared.
        assertTrue(c1.getDataEntityState().getFromDatabase());
        assertEquals("13900000000", c1.getString("phone"));
        assertNull(c1.getString("email"));
        DynamicObject c2 = ctx.getInfo("itc_taxcontact").get(f2.getLong("id"));
        assertEquals("TP-F2", c2.getString("taxpayernum"));
        assertNull(c2.getString("phone"));
        DynamicObject bank1 = ctx.getInfo("itc_bankcard").get(f1.getLong("id"));
        // Card number 6222 resolves to e1's stored card, whose sourcevid 91 and bank province GD
        // are copied onto the row.
        assertEquals(card1, bank1.getLong("perbankcard.id"));
        assertEquals(91L, bank1.getLong("perbankcardvid"));
        assertEquals("GD", bank1.getString("province.number"));
    }

    @Test
    void changedKeyFieldsAndUnknownCardsAreRefused() {
        DynamicObject b1 = bill(f1, "13900000000", "6222");
        // Changing number and employee makes b1 fail. The card check then runs for E2, who has no
        // card 6222, so both messages appear; the two field names may come in either order.
        b1.set("number", "F1-NEW");
        b1.set("employee", e2);
        // b2 belongs to E2 but names e1's card number, so it gets only the card message.
        DynamicObject b2 = bill(f2, "13900000000", "6222");

        BatchResult<DynamicObject> result = split(new TaxFileOpContext(), b1, b2);

        assertEquals(List.of(), result.getSuccessResult());
        Map<DynamicObject, String> messages = new HashMap<>();
        result.getFailResultOriginal().forEach(item -> messages.put(item.getData(), item.getMessage()));
        assertTrue(messages.get(b1).matches("字段“(number、employee|employee、number)”禁止修改。个税人员“E2”银行账号为“6222”的银行卡不存在或不可用。"),
                messages.get(b1));
        assertEquals("个税人员“E2”银行账号为“6222”的银行卡不存在或不可用。", messages.get(b2));
    }
}
