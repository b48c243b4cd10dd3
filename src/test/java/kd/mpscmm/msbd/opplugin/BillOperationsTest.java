/*
 * Runs bill operations and pushes through Host and checks the amounts and validation messages that
 * result. The bills are purchase applications, purchase orders and sales orders. run sends one
 * bill to an operation. org saves an org and sets its famountplancheck parameter, which turns the
 * plan-total check on or off for bills of that org. The tests cover amount recalculation on push,
 * bill-type and line-type validation, plan totals against the bill total, and per-dimension plan
 * groups.
 */
package kd.mpscmm.msbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.Dimensions;
import kd.mpscmm.msbd.HostTest;

class BillOperationsTest extends HostTest {


    /**
     * Runs the operation on the single bill under the form named by the bill's own type and
     * returns the result, with its success flag and messages.
     */
    private static OperationResult run(String op, DynamicObject bill) {
        return Host.operate(op, bill.getDataEntityType().getName(), new DynamicObject[] {bill});
    }

    @Test
    void pushIntoAPurchaseApplicationRecomputesEachRowAndTheTotal() {
        DynamicObject currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject source = create("pm_purapplybill", "istax", true, "currency", currency);
        row(source, "billentry", "qty", d("1"), "priceandtax", d("113"), "taxrate", d("13"));
        // This row has no tax-inclusive price, so the push derives one from the price and the tax
        // rate.
        row(source, "billentry", "qty", d("2"), "price", d("10"), "priceandtax", null, "taxrate", d("13"));
        row(source, "billentry", "qty", null, "price", d("7"), "amountandtax", d("99"));
        run("save", source);
        DynamicObject target = Host.push("pm_purapplybill", "pm_purapplybill", source.getPkValue()).get(0);
        DynamicObjectCollection rows = target.getDynamicObjectCollection("billentry");
        // Row 0 works back from 113 tax-inclusive at 13%: amount 113 / 1.13 = 100.00, tax 13.00.
        assertEquals(d("100.00"), rows.get(0).getBigDecimal("amount"));
        assertEquals(d("13.00"), rows.get(0).getBigDecimal("taxamount"));
        // Row 1 gives 2 × 10 × 1.13 = 22.60; its tax-inclusive price 10 × 1.13 = 11.3 is compared
        // by value, so its scale is not asserted.
        assertEquals(d("22.60"), rows.get(1).getBigDecimal("amountandtax"));
        assertEquals(0, d("11.3").compareTo(rows.get(1).getBigDecimal("priceandtax")));
        // Row 2 has no quantity and keeps its 99 as given.
        assertEquals(d("99"), rows.get(2).getBigDecimal("amountandtax"));
        // The total 135.60 covers rows 0 and 1 only (113.00 + 22.60); row 2's 99 is not counted.
        assertEquals(d("135.60"), target.getBigDecimal("totalallamount"));

        DynamicObject noCurrency = create("pm_purapplybill", "istax", false);
        row(noCurrency, "billentry", "qty", d("3"), "price", d("1"), "taxrate", d("13"));
        run("save", noCurrency);
        DynamicObject pushed = Host.push("pm_purapplybill", "pm_purapplybill", noCurrency.getPkValue()).get(0);
        // Without a currency the amount carries scale 10, not a currency's two decimals.
        assertEquals(10, pushed.getDynamicObjectCollection("billentry").get(0).getBigDecimal("amount").scale());
    }

    @Test
    void pushIntoAPurchaseOrderGoesThroughTheFullAmountCalculation() {
        DynamicObject currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject source = create("pm_purapplybill", "istax", true, "settlecurrency", currency,
                "exchangerate", d("2"));
        row(source, "billentry", "qty", d("2"), "priceandtax", d("113"), "taxrate", d("13"));
        run("save", source);
        DynamicObject order = Host.push("pm_purapplybill", "pm_purorderbill", source.getPkValue()).get(0);
        // The order has 2 × 113 = 226.00 with tax and 200.00 without.
        assertEquals(d("226.00"), order.getBigDecimal("totalallamount"));
        assertEquals(d("200.00"), order.getBigDecimal("totalamount"));
        assertEquals(0, BigDecimal.ZERO.compareTo(order.getBigDecimal("curtotalallamount")));
        // The row's local amount is 226 × exchange rate 2 = 452.
        assertEquals(0, d("452").compareTo(order.getDynamicObjectCollection("billentry").get(0).getBigDecimal("curamountandtax")));
    }

    @Test
    void billTypeOfAnotherFormAndLineTypesOutsideTheBusinessTypeAreRejected() {
        DynamicObject ownType = save("bos_billtype", "number", "SO", "billformid", "sm_salorder");
        DynamicObject otherType = save("bos_billtype", "number", "PO", "billformid", "pm_purorderbill");
        DynamicObject allowed = save("bd_linetype", "number", "L1");
        DynamicObject other = save("bd_linetype", "number", "L2");
        DynamicObject bizType = create("bd_biztype", "number", "B1");
        select(bizType, "linetypes", allowed);
        kd.bos.host.DataStore.get().save(bizType);

        DynamicObject wrongType = create("sm_salorder", "billtype", otherType, "biztype", bizType);
        row(wrongType, "billentry", "linetype", other);
        // The bill type belongs to the purchase order form, so submit fails with the type-mismatch
        // message alone, although the row's line type L2 is also outside the business type.
        OperationResult result = run("submit", wrongType);
        assertFalse(result.isSuccess());
        assertEquals(List.of("单据类型与单据实体不一致。"), result.getMessages());
        // the test metadata also registers the validator on unaudit, which it does not check
        assertTrue(run("unaudit", wrongType).isSuccess());

        DynamicObject lines = create("sm_salorder", "billtype", ownType, "biztype", bizType);
        row(lines, "billentry", "linetype", allowed);
        row(lines, "billentry", "linetype", null);
        row(lines, "billentry", "linetype", other);
        row(lines, "billentry", "linetype", other);
        // Only rows 3 and 4 are reported, counted from 1; the allowed L1 row and the row with no
        // line type both pass.
        assertEquals(List.of("物料明细第3行“行类型”不是当前单据“业务类型”关联的行类型。",
                "物料明细第4行“行类型”不是当前单据“业务类型”关联的行类型。"), run("audit", lines).getMessages());

        DynamicObject noBizType = create("sm_salorder", "billtype", otherType);
        // Save succeeds with the foreign bill type and no business type.
        assertTrue(run("save", noBizType).isSuccess());
    }

    /**
     * Saves an org numbered "O" plus the flag and sets famountplancheck for it under the given app
     * and view; the org's key is cast to Long.
     */
    private DynamicObject org(boolean check, String app, String view) {
        DynamicObject org = save("bos_org", "number", "O" + check);
        SystemParamServiceHelper.setAppParameter(app, view, (Long) org.getPkValue(), "famountplancheck", check);
        return org;
    }

    @Test
    void planTotalMustEqualTheBillTotalWhereTheOrgChecksIt() {
        DynamicObject salOrder = create("sm_salorder", "org", org(true, "/JJVQ13HQZAJ", "03"), "totalallamount", d("100"));
        row(salOrder, "recplanentry", "r_recadvanceamount", d("60"));
        row(salOrder, "recplanentry", "r_recadvanceamount", d("30"));
        // The plan gives 60 + 30 = 90 against a total of 100, so save fails.
        assertEquals(List.of("收款计划的收款金额合计与单据的总价税合计一致才能通过，请修改后重试。"), run("save", salOrder).getMessages());
        salOrder.getDynamicObjectCollection("recplanentry").get(1).set("r_recadvanceamount", d("40.00"));
        // Now 60 + 40.00 = 100 passes, although 40.00 has a different scale than 100.
        assertTrue(run("save", salOrder).isSuccess());

        DynamicObject purOrder = create("pm_purorderbill", "org", org(true, "/JJVO8XV9MVB", "02"), "totalallamount", d("100"));
        row(purOrder, "purbillentry_pay", "payamount", d("10"));
        // The purchase order checks its payment plan purbillentry_pay, with its own message: 10
        // against 100.
        assertEquals(List.of("付款计划的付款金额合计与单据的总价税合计一致才能通过，请修改后重试。"), run("save", purOrder).getMessages());

        DynamicObject unchecked = create("pm_purorderbill", "org", org(false, "/JJVO8XV9MVB", "02"), "totalallamount", d("100"));
        row(unchecked, "purbillentry_pay", "payamount", d("10"));
        // The same shortfall passes when the org's flag is false.
        assertTrue(run("save", unchecked).isSuccess());

        DynamicObject cancelled = create("sm_xssalorder", "org", org(true, "/JJVQ13HQZAJ", "03"), "totalallamount", d("100"));
        row(cancelled, "recplanentry", "r_recadvanceamount", d("60"), "recentrychangetype", "C");
        // A plan whose only row is cancelled (C) passes, even though its 60 differs from 100.
        assertTrue(run("save", cancelled).isSuccess());
    }

    @Test
    void withADimensionEachGroupsRatesAmountsAndGroupSetsMustMatchTheDetail() {
        Dimensions.register();
        DynamicObject dimension = save("bd_recpaydimension", "number", "MAT");
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject m2 = save("bd_material", "number", "M2");
        // A change bill with the MAT dimension and the check on, so plan rows grouped by
        // r_material are matched against detail rows grouped by material.
        DynamicObject bill = create("sm_xssalorder", "org", org(true, "/JJVQ13HQZAJ", "03"), "totalallamount", d("100"),
                "recdimension", dimension);
        row(bill, "billentry", "material", m1, "amountandtax", d("60"));
        row(bill, "billentry", "material", m2, "amountandtax", d("40"));
        row(bill, "billentry", "material", m2, "amountandtax", d("500"), "entrychangetype", "C");
        row(bill, "recplanentry", "r_material", m1, "r_recadvancerate", d("100"), "r_recadvanceamount", d("60"));
        row(bill, "recplanentry", "r_material", m2, "r_recadvancerate", d("100"), "r_recadvanceamount", d("40"));
        row(bill, "recplanentry", "r_material", m2, "r_recadvancerate", d("50"), "r_recadvanceamount", d("7"),
                "recentrychangetype", "C");
        // Save passes because the cancelled (C) detail row of 500 and the cancelled plan row of
        // 50% and 7 are left out of the groups.
        assertTrue(run("save", bill).isSuccess());

        DynamicObjectCollection plan = bill.getDynamicObjectCollection("recplanentry");
        // M2's active rates now add to 90, not 100.
        plan.get(1).set("r_recadvancerate", d("90"));
        assertEquals(List.of("收款计划按收款维度分组后，存在收款维度组合的收款比例合计不等于100%，请修改后重试。"),
                run("save", bill).getMessages());
        plan.get(1).set("r_recadvancerate", d("100"));
        plan.get(0).set("r_recadvanceamount", d("50"));
        plan.get(1).set("r_recadvanceamount", d("50"));
        // M1 gets 50 against its detail 60 and M2 gets 50 against 40; both groups are off, yet the
        // message appears once.
        assertEquals(List.of("收款计划按收款维度分组后，存在收款维度组合的收款金额合计与物料明细同维度的金额合计不一致，请修改后重试。"),
                run("save", bill).getMessages());
        plan.get(0).set("r_recadvanceamount", d("100"));
        // After the active M2 row is removed, M1 holds 100 against 60 and the M2 detail group has
        // no active plan group, so both the amount message and the group-set message appear.
        plan.remove(1);
        assertEquals(List.of("收款计划按收款维度分组后，存在收款维度组合的收款金额合计与物料明细同维度的金额合计不一致，请修改后重试。",
                "物料明细行的收款维度组合与收款计划行的收款维度组合不一致，请修改后重试。"), run("save", bill).getMessages());
    }
}
