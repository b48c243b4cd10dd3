/*
 * Checks how DynamicObjectHelper reads head fields, entry rows and sub-entry rows from one bill,
 * either as raw values or, when Boolean.TRUE is passed, as display text. The setup method builds a
 * user, a currency, a unit, a material with its group, two service attributes and a bill with two
 * entry rows, the first holding two sub-entry rows, and makes that user the request user. The user
 * helper changes that user's format preferences and head reads a formatted head value, so the
 * expected strings depend on which preferences were saved before each read.
 */
package kd.mpscmm.msbd.business;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.helper.DynamicObjectHelper;

class DynamicObjectHelperTest extends HostTest {
    private DynamicObject user;
    private DynamicObject bill;

    @BeforeEach
    void bill() {
        user = save("bos_user", "number", "u");
        // The saved user becomes the request user, so the preferences stored later by user(...)
        // are the ones the formatted reads pick up.
        RequestContext.get().setUserId(user.getPkValue().toString());
        // These precisions set the expected decimals: amount 12.3 shows as 12.30 (amtprecision 2),
        // price 12.3 as 12.3000 (priceprecision 4), and qty 5 as 5.000 through the unit's
        // precision 3.
        DynamicObject currency = save("bd_currency", "number", "CNY", "sign", "¥", "amtprecision", 2, "priceprecision", 4);
        DynamicObject unit = save("bd_measureunit", "number", "kg", "precision", 3);
        DynamicObject group = save("bd_materialgroup", "number", "G", "name", "Fasteners");
        DynamicObject material = save("bd_material", "number", "M-1", "name", "Bolt", "group", group);
        DynamicObject stock = save("bd_serviceattribute", "number", "S1", "name", "Stock");
        DynamicObject service = save("bd_serviceattribute", "number", "S2", "name", "Service");
        bill = create("msbd_testbill", "billno", "B1", "currency", currency, "unit", unit, "amount", new BigDecimal("12.3"),
                "price", new BigDecimal("12.3"), "qty", new BigDecimal("5"), "rate", new BigDecimal("1.005"),
                "bizdate", new GregorianCalendar(2026, 0, 31).getTime(),
                "biztime", new GregorianCalendar(2026, 0, 31, 10, 20, 30).getTime(), "enable", true, "status", "C",
                "material", material, "remark", "abc", "remark_tag", "xyz", "flex", stock, "count", 7,
                "bigid", 8L, "title", "Title");
        // Selecting stock before service fixes the order of the joined text Stock;Service expected
        // for tags.
        select(bill, "tags", stock, service);
        // A zero amount still shows as ¥0.00, so a zero value is formatted and not blanked.
        DynamicObject row = row(bill, "entry", "rowmaterial", material, "rowamount", BigDecimal.ZERO);
        row(row, "subentry", "note", "n1");
        row(row, "subentry", "note", "n2");
        // With a null material the formatted rowmaterial.name is "", and rowrate 2.5 shows as 2.50
        // with no currency sign.
        row(bill, "entry", "rowmaterial", null, "rowamount", new BigDecimal("1.5"), "rowrate", new BigDecimal("2.5"));
    }

    /**
     * Saving right away matters because every later formatted read takes the stored user's
     * dateformat and cnyshowprefix; passing null for one of them leaves that preference unset.
     */
    private void user(String dateFormat, String prefix) {
        user.set("dateformat", dateFormat);
        user.set("cnyshowprefix", prefix);
        DataStore.get().save(user);
    }

    private Object head(String field) {
        return DynamicObjectHelper.getValue4Head(bill, field, Boolean.TRUE);
    }

    @Test
    void headValuesAreReadThroughReferencePaths() {
        // Without the flag the raw value comes back, so toString is needed, while the formatted
        // read at the next line already yields a String.
        assertEquals("Fasteners", DynamicObjectHelper.getValue4Head(bill, "material.group.name").toString());
        assertEquals("Fasteners", head("material.group.name"));
        // An unknown property at the end of a path gives null raw but "" when formatted, and an
        // empty path gives null even when formatted.
        assertNull(DynamicObjectHelper.getValue4Head(bill, "material.nosuch"));
        assertEquals("", head("material.nosuch"));
        assertNull(DynamicObjectHelper.getValue4Head(bill, "", Boolean.TRUE));
    }

    @Test
    void entryAndSubEntryRowsAreRead() {
        List<Object[]> rows = DynamicObjectHelper.getValue4Entry(bill, "entry", List.of("rowmaterial.name", "rowamount"), Boolean.TRUE);
        assertArrayEquals(new Object[] {"Bolt", "¥0.00"}, rows.get(0));
        assertArrayEquals(new Object[] {"", "¥1.50"}, rows.get(1));
        assertArrayEquals(new Object[] {"2.50"}, DynamicObjectHelper.getValue4Entry(bill, "entry", List.of("rowrate"), Boolean.TRUE).get(1));
        List<Object[]> notes = DynamicObjectHelper.getValue4Entry(bill, "subentry", List.of("note"));
        assertEquals(List.of("n1", "n2"), notes.stream().map(r -> r[0]).toList());
        // An unknown entry name yields an empty list, not null.
        assertEquals(0, DynamicObjectHelper.getValue4Entry(bill, "nosuch", List.of("note")).size());
    }

    @Test
    void amountsAndPricesTakeTheUsersCurrencyPrefixAndTheCurrencyPrecision() {
        assertEquals("¥12.30", head("amount"));
        assertEquals("¥12.3000", head("price"));
        assertEquals("5.000", head("qty"));
        // The expected prefix follows the code: "2" gives the currency number CNY, "3" gives no
        // prefix, "1" gives the sign ¥, and with none set the sign is used too.
        user(null, "2");
        assertEquals("CNY12.30", head("amount"));
        user(null, "3");
        assertEquals("12.30", head("amount"));
        user(null, "1");
        assertEquals("¥12.30", head("amount"));
    }

    @Test
    void eachOtherKindIsFormattedByItsProperty() {
        // Without a user date format the default yields 2026-01-31; after dd/MM/yyyy is saved,
        // both date fields follow it and the time field adds 10:20:30.
        assertEquals("2026-01-31", head("bizdate"));
        user("dd/MM/yyyy", null);
        assertEquals("31/01/2026", head("bizdate"));
        assertEquals("31/01/2026 10:20:30", head("biztime"));
        // Each property kind has its own rendering: the boolean becomes the text 是, status code C
        // becomes Audited, a reference shows its number, a multi-select joins names with ;, and
        // remark is joined with its tag field by a CRLF.
        assertEquals("是", head("enable"));
        assertEquals("Audited", head("status"));
        assertEquals("M-1", head("material"));
        assertEquals("Stock;Service", head("tags"));
        assertEquals("abc\r\nxyz", head("remark"));
        assertEquals("number:S1;名称:Stock", head("flex"));
        // Integer, long and text fields come back as plain strings.
        assertEquals(Arrays.asList("7", "8", "Title"), Arrays.asList(head("count"), head("bigid"), head("title")));
    }
}
