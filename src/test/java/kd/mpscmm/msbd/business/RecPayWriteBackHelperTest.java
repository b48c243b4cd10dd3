/*
 * Checks RecPayWriteBackHelper.writeBackAndAllocate against one saved purchase order whose
 * material rows and M1 payment plan rows are built fresh before each test. Each call passes the
 * entry the amount targets, a prepay flag and an already-written-back flag. The tests then reload
 * the order and compare amounts as plain strings. They also count FlowRecord callbacks and
 * KafkaCollectorImpl records, which shows that one call writes back to the addressed row, spreads
 * the amount over the rows of the other entry, and reports every row it touched.
 */
package kd.mpscmm.msbd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.government.featureopration.KafkaCollectorImpl;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.Dimensions;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.mpscmm.msbd.common.pojo.FlowRecord;

class RecPayWriteBackHelperTest extends HostTest {
    private DynamicObject m1;
    private DynamicObject m2;
    /**
     * Saved once per test in order(), and read back through rows() after each call, so the
     * assertions see persisted values rather than this in-memory copy.
     */
    private DynamicObject order;


    /** A purchase order with material rows M1 60, M1 40, M2 50 and plan rows for M1: prepay 30, due later 50, due first 20. */
    @BeforeEach
    void order() {
        Dimensions.register();
        m1 = save("bd_material", "number", "M1");
        m2 = save("bd_material", "number", "M2");
        order = create("pm_purorderbill", "billno", "PO-1", "paydimension", save("bd_recpaydimension", "number", "MAT"));
        row(order, "billentry", "material", m1, "amountandtax", d("60"));
        row(order, "billentry", "material", m1, "amountandtax", d("40"));
        row(order, "billentry", "material", m2, "amountandtax", d("50"));
        row(order, "purbillentry_pay", "paymaterial", m1, "payamount", d("30"), "isprepay", true);
        row(order, "purbillentry_pay", "paymaterial", m1, "payamount", d("50"), "paydate", new GregorianCalendar(2026, 5, 1).getTime());
        row(order, "purbillentry_pay", "paymaterial", m1, "payamount", d("20"), "paydate", new GregorianCalendar(2026, 1, 1).getTime());
        DataStore.get().save(order);
    }

    /**
     * Builds one write-back request for the given row of this order, always in the "settle" scene
     * with settle org 9, which the flow assertions check again.
     */
    private Map<String, Object> param(DynamicObject entryRow, String amount) {
        Map<String, Object> param = new HashMap<>();
        param.put(RecPayWriteBackHelper.KEY_MAIN_BILL_ID, order.getPkValue());
        param.put(RecPayWriteBackHelper.KEY_MAIN_BILL_ENTRY_ID, entryRow.getPkValue());
        param.put(RecPayWriteBackHelper.KEY_AMOUNT, d(amount));
        param.put(RecPayWriteBackHelper.KEY_SCENE, "settle");
        param.put(RecPayWriteBackHelper.KEY_SETTLE_ORG_ID, 9L);
        return param;
    }

    /**
     * Reloads the order from the store so assertions see what the helper saved.
     */
    private DynamicObjectCollection rows(String entry) {
        return BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pm_purorderbill").getDynamicObjectCollection(entry);
    }

    /**
     * Renders each row's fields as "a/b" plain decimals. For example, payamt 60.00 and prepayamt 0
     * become "60/0", so scale differences never break an equality check.
     */
    private static List<String> amounts(DynamicObjectCollection rows, String... fields) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                text.append(text.length() == 0 ? "" : "/").append(row.getBigDecimal(field).stripTrailingZeros().toPlainString());
            }
            values.add(text.toString());
        }
        return values;
    }

    @Test
    void aMaterialRowPaymentFillsTheMatchingPlanRowsByDueDateAndRecordsFlows() {
        List<FlowRecord> flows = new ArrayList<>();
        // Read before the call so the assert at the end can show the call added exactly one
        // record.
        int recorded = KafkaCollectorImpl.getRecords().size();
        DynamicObject mat = order.getDynamicObjectCollection("billentry").get(0);
        // Not a prepayment and not already written back: the 60 goes onto material row 0, then
        // onto the M1 plan rows.
        RecPayWriteBackHelper.writeBackAndAllocate("pm_purorderbill", false, "billentry", false,
                List.of(param(mat, "60")), flows::add);
        assertEquals(List.of("60/0", "0/0", "0/0"), amounts(rows("billentry"), "payamt", "prepayamt"));
        // The prepay row is skipped, and the earliest-due row (third) fills to 20 first. The
        // later-due row takes the remaining 60 - 20 = 40.
        assertEquals(List.of("0", "40", "20"), amounts(rows("purbillentry_pay"), "paidamount"));
        // One flow for the material row plus one for each of the two plan rows that received
        // money.
        assertEquals(3, flows.size());
        assertEquals("purbillentry_pay", flows.get(1).getEntrySign());
        assertEquals("PO-1", flows.get(1).getBillNumber());
        assertEquals(0, d("20").compareTo(flows.get(1).getFlow()));
        // The second flow is the third plan row (seq 3), which received the first 20.
        assertEquals(3, flows.get(1).getBillSeq());
        assertEquals(9L, flows.get(1).getSettleOrgId());
        assertEquals(recorded + 1, KafkaCollectorImpl.getRecords().size());

        // A negative amount with a null callback is allowed. It takes money back starting from the
        // latest-due row: 40 comes off the second plan row, then 10 off the third, which leaves
        // 10.
        RecPayWriteBackHelper.writeBackAndAllocate("pm_purorderbill", false, "billentry", false,
                List.of(param(mat, "-50")), null);
        assertEquals(List.of("0", "0", "10"), amounts(rows("purbillentry_pay"), "paidamount"));
    }

    @Test
    void aPrepaymentFillsPrepayRowsFirstAndAlreadyWrittenBackOnlyAllocates() {
        DynamicObject mat = order.getDynamicObjectCollection("billentry").get(1);
        // As a prepayment, the 40 is written to both payamt and prepayamt of material row 1.
        RecPayWriteBackHelper.writeBackAndAllocate("pm_purorderbill", true, "billentry", false,
                List.of(param(mat, "40")), null);
        assertEquals(List.of("0/0", "40/40", "0/0"), amounts(rows("billentry"), "payamt", "prepayamt"));
        // Prepay rows fill first: the prepay row takes 30, and the remaining 10 goes to the
        // earliest-due row.
        assertEquals(List.of("30", "0", "10"), amounts(rows("purbillentry_pay"), "paidamount"));

        // The last argument marks the amount as already written back, so material rows stay as
        // they were and only the plan allocation changes.
        RecPayWriteBackHelper.writeBackAndAllocate("pm_purorderbill", false, "billentry", true,
                List.of(param(mat, "10")), null);
        assertEquals(List.of("0/0", "40/40", "0/0"), amounts(rows("billentry"), "payamt", "prepayamt"));
        // The extra 10 lands on the earliest-due row again, raising it from 10 to 20.
        assertEquals(List.of("30", "0", "20"), amounts(rows("purbillentry_pay"), "paidamount"));
    }

    @Test
    void aPlanRowPaymentIsSharedOverItsMaterialRowsByAmount() {
        DynamicObject plan = order.getDynamicObjectCollection("purbillentry_pay").get(1);
        List<FlowRecord> flows = new ArrayList<>();
        // Here the amount targets a plan row, so the helper spreads it back over material rows
        // instead.
        RecPayWriteBackHelper.writeBackAndAllocate("pm_purorderbill", true, "purbillentry_pay", false,
                List.of(param(plan, "50")), flows::add);
        assertEquals(List.of("0", "50", "0"), amounts(rows("purbillentry_pay"), "paidamount"));
        // The 50 is split by M1 row amounts: 60/100 × 50 = 30 and 40/100 × 50 = 20. The M2 row
        // gets nothing because the plan row is for M1.
        assertEquals(List.of("30/30", "20/20", "0/0"), amounts(rows("billentry"), "payamt", "prepayamt"));
        // Flows are reported for the plan row and for the material rows it was shared over, five
        // in all.
        assertEquals(5, flows.size());
    }

    @Test
    void unknownBillsZeroAmountsAndOtherEntriesAreSkipped() {
        int recorded = KafkaCollectorImpl.getRecords().size();
        DynamicObject mat = order.getDynamicObjectCollection("billentry").get(0);
        Map<String, Object> unknown = param(mat, "10");
        // Points the request at a bill id that does not exist, so the first request has nothing to
        // load.
        unknown.put(RecPayWriteBackHelper.KEY_MAIN_BILL_ID, 1L);
        RecPayWriteBackHelper.writeBackAndAllocate("pm_purorderbill", false, "billentry", false,
                List.of(unknown, param(mat, "0")), null);
        // An entry name the bill does not have is ignored.
        RecPayWriteBackHelper.writeBackAndAllocate("pm_purorderbill", false, "nosuchentry", false,
                List.of(param(mat, "10")), null);
        // A form that is not this order entity is ignored as well.
        RecPayWriteBackHelper.writeBackAndAllocate("bd_material", false, "billentry", false,
                List.of(param(mat, "10")), null);
        assertEquals(List.of("0", "0", "0"), amounts(rows("billentry"), "payamt"));
        // None of the skipped requests produced a Kafka record.
        assertEquals(recorded, KafkaCollectorImpl.getRecords().size());
    }
}
