/*
 * Checks ScmTracingTaxHelper on tracing tax records built in memory, each starting with one
 * "noadv" entry for tax code 7. Split moves amounts given as plain maps into a new "adv" entry,
 * and rollback moves them back. Save goes through TaxRecordWrapper, which holds a record and a
 * dirty mark. The map inputs mix value types on purpose, to show how loosely their numbers are
 * read.
 */
package kd.mpscmm.msbd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.helper.tracingtax.ScmTracingTaxHelper;
import kd.mpscmm.msbd.common.pojo.tracingtax.TaxRecordWrapper;

class ScmTracingTaxHelperTest extends HostTest {
    /**
     * The expected advance-entry id is the given entry id XORed with this constant.
     */
    private static final long MASK = 987654321012345678L;

    /**
     * Unsaved record with one entry: tax 100, split into deductible 60 and nondeductible 40.
     */
    private static DynamicObject record() {
        DynamicObject record = create("scmc_tracingtaxrecord", "billno", "T1");
        row(record, "tradingtaxrentry", "taxcode", 7L, "taxcalcype", "noadv", "taxrate", new BigDecimal("13"),
                "tax", new BigDecimal("100"), "deductibletax", new BigDecimal("60"), "nondeductibletax", new BigDecimal("40"));
        return record;
    }

    /**
     * The amounts come as an Integer id, a BigDecimal, a Double and a non-numeric String. The
     * split must convert the Double and treat the String as zero.
     */
    private static List<Map<String, Object>> yEntries() {
        Map<String, Object> y = new HashMap<>();
        y.put("id", 5);
        y.put("taxcode", 7L);
        y.put("tax", new BigDecimal("30"));
        y.put("deductibletax", 20.5);
        y.put("nondeductibletax", "not a number");
        return List.of(y);
    }

    @Test
    void splitMovesTheYAmountsIntoANewAdvanceEntryWithTheMaskedId() {
        DynamicObject record = record();
        // Returns true because the code 7 entry matched and a split was made.
        assertTrue(ScmTracingTaxHelper.splitTaxRecord(record, yEntries()));
        DynamicObjectCollection entries = record.getDynamicObjectCollection("tradingtaxrentry");
        assertEquals(2, entries.size());
        DynamicObject x = entries.get(0);
        DynamicObject adv = entries.get(1);
        // The original entry keeps the remainder: 100 - 30 = 70.
        assertEquals(0, new BigDecimal("70").compareTo(x.getBigDecimal("tax")));
        // The Double is read at its value: 60 - 20.5 = 39.5.
        assertEquals(0, new BigDecimal("39.5").compareTo(x.getBigDecimal("deductibletax")));
        // "not a number" counts as zero, so nondeductible stays at 40 and the advance entry gets
        // 0.
        assertEquals(0, new BigDecimal("40").compareTo(x.getBigDecimal("nondeductibletax")));
        // The new entry's id is derived from id 5 and MASK rather than generated.
        assertEquals(5L ^ MASK, adv.getLong("id"));
        assertEquals("adv", adv.getString("taxcalcype"));
        assertEquals(7L, adv.getLong("taxcode"));
        assertEquals(0, new BigDecimal("30").compareTo(adv.getBigDecimal("tax")));
        assertEquals(0, BigDecimal.ZERO.compareTo(adv.getBigDecimal("nondeductibletax")));
    }

    @Test
    void splitSkipsEntriesWithoutMatchingCodeOrIdAndEmptyRecords() {
        Map<String, Object> noId = new HashMap<>(yEntries().get(0));
        // An id of 0 is skipped even though the tax code matches.
        noId.put("id", 0L);
        Map<String, Object> otherCode = new HashMap<>(yEntries().get(0));
        // Tax code 8 matches no entry in the record.
        otherCode.put("taxcode", 8L);
        DynamicObject record = record();
        // No usable entry means false and no entry is added.
        assertFalse(ScmTracingTaxHelper.splitTaxRecord(record, List.of(noId, otherCode)));
        assertEquals(1, record.getDynamicObjectCollection("tradingtaxrentry").size());
        // A record with no entries has nothing to split.
        assertFalse(ScmTracingTaxHelper.splitTaxRecord(create("scmc_tracingtaxrecord"), yEntries()));
    }

    @Test
    void saveDropsEntriesWithoutPositiveTaxRenumbersAndSavesOnlyDirtyRecords() {
        DynamicObject dirty = record();
        // A zero tax entry, which saving should drop.
        row(dirty, "tradingtaxrentry", "taxcode", 8L, "taxcalcype", "noadv", "tax", BigDecimal.ZERO);
        // A null tax entry, which saving should also drop.
        row(dirty, "tradingtaxrentry", "taxcode", 9L, "taxcalcype", "noadv", "tax", null);
        row(dirty, "tradingtaxrentry", "taxcode", 10L, "taxcalcype", "noadv", "tax", new BigDecimal("5"));
        TaxRecordWrapper dirtyWrapper = new TaxRecordWrapper(dirty);
        // Only a wrapper marked dirty gets persisted; the second wrapper in the map is left
        // unmarked.
        dirtyWrapper.markDirty();
        Map<Long, TaxRecordWrapper> map = new HashMap<>();
        map.put(1L, dirtyWrapper);
        map.put(2L, new TaxRecordWrapper(record()));
        ScmTracingTaxHelper.saveDirtyTaxRecords(map);

        // Exactly one record was stored, so the clean wrapper was skipped.
        assertEquals(1, BusinessDataServiceHelper.loadFromCache("scmc_tracingtaxrecord", null).size());
        DynamicObjectCollection saved = BusinessDataServiceHelper.loadSingle(dirty.getPkValue(), "scmc_tracingtaxrecord")
                .getDynamicObjectCollection("tradingtaxrentry");
        // Entries with zero or null tax were removed, leaving codes 7 and 10.
        assertEquals(2, saved.size());
        assertEquals(10L, saved.get(1).getLong("taxcode"));
        // Seq is renumbered after removal, so code 10 moves to position 2.
        assertEquals(2, saved.get(1).getInt("seq"));
    }

    @Test
    void rollbackAddsTheAdvanceBackOrRebuildsARemovedEntry() {
        DynamicObject record = record();
        ScmTracingTaxHelper.splitTaxRecord(record, yEntries());
        // The advance amounts are added back into the code 7 entry, and the adv entry is removed.
        assertTrue(ScmTracingTaxHelper.rollbackTaxRecord(record, yEntries()));
        DynamicObjectCollection entries = record.getDynamicObjectCollection("tradingtaxrentry");
        assertEquals(1, entries.size());
        // Back to the original 70 + 30 = 100.
        assertEquals(0, new BigDecimal("100").compareTo(entries.get(0).getBigDecimal("tax")));

        ScmTracingTaxHelper.splitTaxRecord(record, yEntries());
        // Removing the noadv entry leaves only the adv entry, so the rollback has nothing to add
        // back into.
        entries.remove(0);
        // With no entry to add back into, rollback turns the advance entry itself into a "noadv"
        // entry holding the 30.
        assertTrue(ScmTracingTaxHelper.rollbackTaxRecord(record, yEntries()));
        assertEquals(1, entries.size());
        assertEquals("noadv", entries.get(0).getString("taxcalcype"));
        assertEquals(0, new BigDecimal("30").compareTo(entries.get(0).getBigDecimal("tax")));
        // No advance entry is left, so another rollback does nothing and returns false.
        assertFalse(ScmTracingTaxHelper.rollbackTaxRecord(record, yEntries()));
    }
}
