/*
 * Moves tax amounts on a record's "tradingtaxrentry" collection between non-advance ("noadv")
 * entries and advance ("adv") entries, and puts them back. splitTaxRecord takes caller-supplied
 * entry maps and, for each tax code, takes their amounts out of the matching noadv entry. It
 * places those amounts in a new adv entry whose id is the caller's id XORed with FIX_MASK.
 * rollbackTaxRecord repeats that XOR to find each adv entry, adds its amounts back to a noadv
 * entry (rebuilding one if none exists), and deletes the adv entry. Both methods change objects
 * only in memory. saveDirtyTaxRecords drops entries whose tax is not positive, renumbers "seq" and
 * saves the records flagged dirty in one call.
 */
package kd.mpscmm.msbd.business.helper.tracingtax;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.taxc.TaxCalcTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.pojo.tracingtax.TaxRecordWrapper;

/**
 * 追溯稅
 *
 */
public class ScmTracingTaxHelper {

    /**
     * Links a caller's entry id to its adv entry id. XOR is its own inverse, so for id 5 split
     * stores 5 ^ FIX_MASK, and rollback given 5 computes the same value to look it up; both
     * methods must use this same constant.
     */
    protected final static long FIX_MASK = 987654321012345678L;

    private static final Log log = LogFactory.getLog("AbstractSalWriteService");

    /**
     * Returns true when at least one adv entry was created, and false for a null or empty entry
     * collection. Each map in yEntries supplies "taxcode" (a Long), "id", "tax", "deductibletax"
     * and "nondeductibletax".
     */
    public static boolean splitTaxRecord( DynamicObject taxRecord, List<Map<String, Object>> yEntries ){

        DynamicObjectCollection xEntries = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
        if ( xEntries == null || xEntries.isEmpty() ) {
            return false;
        }

        // 按税码构建非预提分录索引
        Map<Long, DynamicObject> xEntryByCode = new HashMap<>();
        // Only noadv entries that have a tax code are indexed; when two share a code, the later
        // entry replaces the earlier one in the map.
        for (DynamicObject xEntry : xEntries) {
            Object taxCodeObj = xEntry.get("taxcode");
            if (taxCodeObj == null) {
                continue;
            }

            String taxCalcType = xEntry.getString("taxcalcype");
            // 只索引非预提分录
            if( !TaxCalcTypeEnum.noadv.name().equals(taxCalcType) ){
                continue;
            }

            // taxcode may hold a referenced object or a bare id; both are reduced to the Long id
            // used as the map key.
            Long xTaxCode = taxCodeObj instanceof DynamicObject ?
                    (Long) ((DynamicObject) taxCodeObj).get("id") :
                    (Long) taxCodeObj;

            xEntryByCode.put(xTaxCode, xEntry);
        }

        boolean hasAnySplit = false;
        // ---- 遍历 Y 分录 ----
        for (Map<String, Object> yEntry : yEntries) {

            // A direct cast, so the value must already be a Long; another Number type raises
            // ClassCastException here, unlike "id", which goes through toLong.
            Long taxCode = (Long) yEntry.get("taxcode");
            if (taxCode == null) continue;

            Long bId = toLong(yEntry.get("id"));
            // A zero id is rejected because it would become the derived adv id with nothing to
            // distinguish it.
            if (bId == null || bId == 0) {
                log.info("税金分录ID未传");
                continue;
            }

            DynamicObject xEntry = xEntryByCode.get(taxCode);
            if (xEntry == null) {
                continue;
            }

            BigDecimal xTax = xEntry.getBigDecimal("tax");
            BigDecimal xDeductible = xEntry.getBigDecimal("deductibletax");
            BigDecimal xNonDeductible = xEntry.getBigDecimal("nondeductibletax");
            // Missing x amounts count as zero, and missing or non-numeric y amounts become zero in
            // toBigDecimal, so only a null x tax skips the entry.
            if(xDeductible == null) xDeductible = BigDecimal.ZERO;
            if(xNonDeductible == null) xNonDeductible = BigDecimal.ZERO;

            BigDecimal yTax = toBigDecimal(yEntry.get("tax"));
            BigDecimal yDeductible = toBigDecimal(yEntry.get("deductibletax"));
            BigDecimal yNonDeductible = toBigDecimal(yEntry.get("nondeductibletax"));

            if (xTax == null) {
                continue;
            }

            // 拆分非预提税
            xEntry.set("tax",xTax.subtract(yTax));
            xEntry.set("deductibletax",xDeductible.subtract(yDeductible));
            xEntry.set("nondeductibletax",xNonDeductible.subtract(yNonDeductible));

            // ---- 新建预提税金分录，id 由 Y 分录 id 与掩码异或得到 ----
            DynamicObject advEntry = xEntries.addNew();
            copyTaxEntry(xEntry, advEntry);
            long relateId = bId ^ FIX_MASK;
            advEntry.set("id",relateId);
            advEntry.set("tax",yTax);
            advEntry.set("deductibletax",yDeductible);
            advEntry.set("nondeductibletax",yNonDeductible);
            // Marking the entry as adv is what makes rollbackTaxRecord index it by id.
            advEntry.set("taxcalcype",TaxCalcTypeEnum.adv.name());

            hasAnySplit = true;
        }

        return hasAnySplit;
    }

    /**
     * Throws on a null map; an empty map returns before any save.
     */
    public static void saveDirtyTaxRecords(Map<Long, TaxRecordWrapper> taxRecordMap) {
        if (taxRecordMap.isEmpty()) {
            return;
        }
        List<DynamicObject> dirtyRecords = new ArrayList<>();
        for (TaxRecordWrapper wrapper : taxRecordMap.values()) {
            if (wrapper.isDirty()) {
                DynamicObject taxRecord = wrapper.getTaxRecord();
                DynamicObjectCollection entries = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
                if (entries != null) {
                    // 收集 tax 为空或不大于 0 的分录
                    List<DynamicObject> toRemove = new ArrayList<>();
                    // Entries are collected first and removed afterwards, so the collection is not
                    // changed while it is being iterated.
                    for (DynamicObject entry : entries) {
                        BigDecimal tax = entry.getBigDecimal("tax");
                        if (tax == null || tax.compareTo(BigDecimal.ZERO) <= 0) {
                            toRemove.add(entry);
                        }
                    }
                    // 统一移除 + 重编 seq
                    toRemove.forEach(entries::remove);
                    // Renumbers from 1 in current order, e.g. seqs 1,2,3 with entry 2 removed
                    // become 1,2.
                    for (int seq = 0; seq < entries.size(); seq++) {
                        entries.get(seq).set("seq", seq + 1);
                    }
                }
                // A dirty record is saved even when it has no entry collection.
                dirtyRecords.add(taxRecord);
            }
        }
        if (!dirtyRecords.isEmpty()) {
            SaveServiceHelper.save(dirtyRecords.toArray(new DynamicObject[0]));
        }
    }

    // ---- 复制税金分录的税码、税率及来源字段 ----
    private static void copyTaxEntry(DynamicObject source, DynamicObject target) {

        // Copies only tax identity fields; id, amounts and calc type are set by the caller
        // afterwards.
        target.set("taxcode", source.get("taxcode"));
        target.set("taxrateid", source.get("taxrateid"));
        target.set("taxrate", source.get("taxrate"));
        target.set("taxsource", source.get("taxsource"));
    }

    /**
     * Null or non-numeric values count as zero; other Numbers go through their text form, so a
     * Double 0.1 becomes 0.1 rather than its binary expansion.
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) return BigDecimal.ZERO;
        if (value instanceof BigDecimal) return (BigDecimal) value;
        if (value instanceof Number) return new BigDecimal(value.toString());
        return BigDecimal.ZERO;
    }

    /**
     * Returns true when at least one adv entry was rolled back. Matching uses the y entry's "id"
     * XOR FIX_MASK, so the ids passed in must be the ones given to splitTaxRecord.
     */
    public static boolean rollbackTaxRecord(DynamicObject taxRecord, List<Map<String, Object>> yEntries ){

        DynamicObjectCollection xEntries = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
        if (xEntries == null || xEntries.isEmpty()) {
            return false;
        }

        // 非预提索引（按 taxcode）
        Map<Long, DynamicObject> xEntryByCode = new HashMap<>();
        // 预提索引（按 id）
        Map<Long, DynamicObject> xAdvEntryById = new HashMap<>();

        for (DynamicObject xEntry : xEntries) {
            Long entryId = xEntry.getLong("id");
            if (entryId == null) continue;

            String taxCalcType = xEntry.getString("taxcalcype");

            // Entries of any other calc type are left out of both indexes.
            if (TaxCalcTypeEnum.noadv.name().equals(taxCalcType)) {
                Object taxCodeObj = xEntry.get("taxcode");
                if (taxCodeObj == null) continue;
                Long xTaxCode = taxCodeObj instanceof DynamicObject ?
                        (Long) ((DynamicObject) taxCodeObj).get("id") :
                        (Long) taxCodeObj;
                xEntryByCode.put(xTaxCode, xEntry);
            } else if (TaxCalcTypeEnum.adv.name().equals(taxCalcType)) {
                xAdvEntryById.put(entryId, xEntry);
            }
        }

        boolean hasAnyRollback = false;
        // Adv entries are removed only after the loop, so the collection is not changed while
        // entries are processed.
        List<DynamicObject> advEntriesToRemove = new ArrayList<>(yEntries.size());

        for (Map<String, Object> yEntry : yEntries) {

            Long yAdvId = toLong(yEntry.get("id"));
            if (yAdvId == null) continue;

            Long taxCode = (Long) yEntry.get("taxcode");
            if (taxCode == null) continue;

            // If split ran with id 5, the adv entry carries 5 ^ FIX_MASK, and passing 5 here
            // yields that same id.
            Long advXEntryId = yAdvId ^ FIX_MASK;
            DynamicObject advEntry = xAdvEntryById.get(advXEntryId);
            if (advEntry == null) continue;

            BigDecimal advTax = advEntry.getBigDecimal("tax");
            BigDecimal advDeductible = advEntry.getBigDecimal("deductibletax");
            BigDecimal advNonDeductible = advEntry.getBigDecimal("nondeductibletax");
            if(advTax == null) advTax = BigDecimal.ZERO;
            if(advDeductible == null) advDeductible = BigDecimal.ZERO;
            if(advNonDeductible == null) advNonDeductible = BigDecimal.ZERO;

            DynamicObject noadEntry = xEntryByCode.get(taxCode);
            // The amounts are added back, e.g. noadv 70 plus adv 30 restores 100.
            if (noadEntry != null) {
                BigDecimal xTax = noadEntry.getBigDecimal("tax");
                BigDecimal xDeductible = noadEntry.getBigDecimal("deductibletax");
                BigDecimal xNonDeductible = noadEntry.getBigDecimal("nondeductibletax");
                if(xTax == null) xTax = BigDecimal.ZERO;
                if(xDeductible == null) xDeductible = BigDecimal.ZERO;
                if(xNonDeductible == null) xNonDeductible = BigDecimal.ZERO;


                noadEntry.set("tax", xTax.add(advTax));
                noadEntry.set("deductibletax", xDeductible.add(advDeductible));
                noadEntry.set("nondeductibletax", xNonDeductible.add(advNonDeductible));
            } else {
                // Needed when the noadv entry is gone, for example after a save removed it because
                // its tax had reached zero; the rebuilt entry is given no explicit id here.
                DynamicObject rebuiltEntry = xEntries.addNew();
                copyTaxEntry(advEntry, rebuiltEntry);
                rebuiltEntry.set("tax", advTax);
                rebuiltEntry.set("deductibletax", advDeductible);
                rebuiltEntry.set("nondeductibletax", advNonDeductible);

                rebuiltEntry.set("taxcalcype", TaxCalcTypeEnum.noadv.name());
                // Later Y entries with this tax code merge into the rebuilt entry.
                xEntryByCode.put(taxCode, rebuiltEntry);
            }

            advEntriesToRemove.add(advEntry);

            hasAnyRollback = true;
        }

        // 删除预提（集合遍历后统一删除）
        for (DynamicObject advEntry : advEntriesToRemove) {
            xEntries.remove(advEntry);
        }
        return hasAnyRollback;
    }


    /**
     * Any other Number is truncated by longValue, e.g. 5.9 gives 5; null and non-numeric values
     * give null, which callers treat as a skip.
     */
    private static Long toLong(Object value) {
        if (value == null) return null;
        if (value instanceof Long) return (Long) value;
        if (value instanceof Number) return ((Number) value).longValue();
        return null;
    }
}
