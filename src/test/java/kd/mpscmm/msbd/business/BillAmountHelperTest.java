/*
 * Checks the row amount calculation for every discount type: with and without tax, and from
 * quantities or from entered amounts. It then checks the base currency amounts, the bill totals
 * and the full recalculation of a bill. Row inputs are built with a 13% tax rate and two-place
 * precision. Results are compared by value, so scale does not matter.
 */
package kd.mpscmm.msbd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.helper.BillAmountHelper;
import kd.mpscmm.msbd.common.pojo.BillAmountInfo;

class BillAmountHelperTest extends HostTest {


    /**
     * Builds one row's input; null text leaves the matching field null.
     */
    private static BillAmountInfo info(boolean tax, String qty, String price, String priceAndTax, String discountType,
            String discountRate) {
        BillAmountInfo info = new BillAmountInfo();
        info.setTax(tax);
        info.setQty(d(qty));
        info.setPrice(d(price));
        info.setPriceAndTax(d(priceAndTax));
        info.setTaxRate(d("13"));
        info.setDiscountType(discountType);
        info.setDiscountRate(d(discountRate));
        info.setSettleAmtPrecision(2);
        info.setCurrencyAmtPrecision(2);
        return info;
    }

    /**
     * compareTo ignores scale, so 300 matches 300.00.
     */
    private static void same(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " got " + actual);
    }

    @Test
    void quantityPathWithTaxSplitsTheGrossForEachDiscountType() {
        // 3 × 113 = 339 gross; at 13% that is 300 net and 39 tax, and 300 / 3 gives a price of
        // 100.
        Map<String, Object> plain = BillAmountHelper.calAmount(info(true, "3", null, "113", "NULL", null));
        same("339.00", plain.get("amountandtax"));
        same("39.00", plain.get("taxamount"));
        same("300.00", plain.get("amount"));
        same("100", plain.get("price"));

        // 10% of the 100 gross (2 × 50) is 10, leaving 90.
        Map<String, Object> rate = BillAmountHelper.calAmount(info(true, "2", null, "50", "A", "10"));
        same("10.00", rate.get("discountamount"));
        same("90.00", rate.get("amountandtax"));
        // A 100% rate leaves nothing, even with a price that rounds.
        same("0", BillAmountHelper.calAmount(info(true, "3", null, "10.005", "A", "100")).get("amountandtax"));

        // Type B is per unit: 5 × 4 = 20 taken off 100.
        Map<String, Object> unit = BillAmountHelper.calAmount(info(true, "4", null, "25", "B", "5"));
        same("20.00", unit.get("discountamount"));
        same("80.00", unit.get("amountandtax"));

        BillAmountInfo fixed = info(true, "3", null, "40", "C", null);
        fixed.setDiscountAmount(d("30"));
        // With the flag set, a fixed discount of 30 over 3 units gives back 10 per unit, and 120 −
        // 30 = 90.
        Map<String, Object> fixedRate = BillAmountHelper.calAmount(fixed, Boolean.TRUE);
        same("10", fixedRate.get("discountrate"));
        same("90.00", fixedRate.get("amountandtax"));
        // Type C with a rate and no amount behaves like type B: 5 × 4 taken off 100.
        Map<String, Object> fixedAsUnit = BillAmountHelper.calAmount(info(true, "4", null, "25", "C", "5"));
        same("80.00", fixedAsUnit.get("amountandtax"));
    }

    @Test
    void quantityPathWithoutTaxAddsTaxOnTheDiscountedAmount() {
        // Without tax, the discount is taken on the taxed price: 10% of 2 × 113 = 22.60; net is
        // 200 − 20 = 180, tax 23.40 and gross 203.40.
        Map<String, Object> rate = BillAmountHelper.calAmount(info(false, "2", "100", null, "A", "10"));
        same("22.60", rate.get("discountamount"));
        same("180.00", rate.get("amount"));
        same("23.40", rate.get("taxamount"));
        same("203.40", rate.get("amountandtax"));
        same("113", rate.get("priceandtax"));

        // A unit discount of 5 × 4 is 20 net and 22.60 with tax; net is 100 − 20 = 80.
        Map<String, Object> unit = BillAmountHelper.calAmount(info(false, "4", "25", null, "B", "5"));
        same("22.60", unit.get("discountamount"));
        same("80.00", unit.get("amount"));

        // The fixed tax-inclusive discount of 22.60 maps back to 22.60 / 1.13 / 4 = 5 per unit.
        BillAmountInfo fixed = info(false, "4", "25", null, "C", null);
        fixed.setDiscountAmount(d("22.60"));
        same("5", BillAmountHelper.calAmount(fixed, Boolean.TRUE).get("discountrate"));

        // With no quantity, prices are still converted (100 × 1.13 = 113) and amounts are 0.
        Map<String, Object> noQty = BillAmountHelper.calAmount(info(false, null, "100", null, "NULL", null));
        same("113", noQty.get("priceandtax"));
        same("0", noQty.get("amount"));
    }

    @Test
    void amountPathDerivesPricesFromTheEnteredAmounts() {
        // Amount path: a net of 180 after 10% off 2 units means a list price of 180 / 0.9 / 2 =
        // 100.
        BillAmountInfo net = info(false, "2", null, null, "A", "10");
        net.setInputamount(true);
        net.setAmount(d("180"));
        Map<String, Object> fromNet = BillAmountHelper.calAmount(net);
        same("100", fromNet.get("price"));
        same("113", fromNet.get("priceandtax"));
        same("22.60", fromNet.get("discountamount"));
        same("203.40", fromNet.get("amountandtax"));

        // A gross of 90 after 10% off 2 units gives 50 tax-inclusive and a discount of 10.
        BillAmountInfo gross = info(true, "2", null, null, "A", "10");
        gross.setInputamount(true);
        gross.setAmountAndTax(d("90"));
        Map<String, Object> fromGross = BillAmountHelper.calAmount(gross);
        same("50", fromGross.get("priceandtax"));
        same("10.00", fromGross.get("discountamount"));
        // At 100% the price cannot be recovered from the amount, so it comes back as 0.
        gross.setDiscountRate(d("100"));
        same("0", BillAmountHelper.calAmount(gross).get("priceandtax"));

        // Unit discount: (80 + 5 × 4) / 4 = 25.
        BillAmountInfo unit = info(true, "4", null, null, "B", "5");
        unit.setInputamount(true);
        unit.setAmountAndTax(d("80"));
        same("25", BillAmountHelper.calAmount(unit).get("priceandtax"));
    }

    @Test
    void baseCurrencyAmountsUseDirectOrIndirectRateAndNoneWithoutRate() {
        // Direct rate 7: a gross of 113 gives 791, tax 13 × 7 = 91 and net 700.
        BillAmountInfo direct = info(true, "1", null, "113", "NULL", null);
        direct.setExChangeRate(d("7"));
        Map<String, Object> d7 = BillAmountHelper.calAmount(direct);
        same("791.00", d7.get("curamountandtax"));
        same("91.00", d7.get("curtaxamount"));
        same("700.00", d7.get("curamount"));

        // Indirect rate 4 divides: 100 net gives 25.00 and 113 gross gives 28.25.
        BillAmountInfo indirect = info(false, "1", "100", null, "NULL", null);
        indirect.setExChangeRate(d("4"));
        indirect.setIndirectExRate(true);
        Map<String, Object> i4 = BillAmountHelper.calAmount(indirect);
        same("25.00", i4.get("curamount"));
        same("28.25", i4.get("curamountandtax"));

        // With no exchange rate, base currency amounts are 0.
        same("0", BillAmountHelper.calAmount(info(true, "1", null, "113", "NULL", null)).get("curamount"));
    }

    @Test
    void totalsLeaveOutCancelledRowsAndUnknownFields() {
        // A change bill, so rows carry change types; the cancelled row (C) is left out and a null
        // amount counts as 0, giving 10 + 1 = 11 and 11.3 + 0 = 11.3.
        DynamicObject bill = create("pm_xspurorderbill");
        row(bill, "billentry", "amount", d("10"), "amountandtax", d("11.3"), "entrychangetype", "B");
        row(bill, "billentry", "amount", d("5"), "amountandtax", d("5.65"), "entrychangetype", "C");
        row(bill, "billentry", "amount", d("1"), "amountandtax", null, "entrychangetype", "A");
        Map<String, BigDecimal> totals = BillAmountHelper.calcTotalAmount(bill);
        same("11", totals.get("totalamount"));
        same("11.3", totals.get("totalallamount"));

        // A custom mapping from total to row field: an unknown total key is dropped, and an
        // unknown row field totals 0.
        Map<String, String> mapping = new HashMap<>();
        mapping.put("totalamount", "amount");
        mapping.put("nosuchtotal", "amount");
        mapping.put("totaltaxamount", "nosuchfield");
        Map<String, BigDecimal> some = BillAmountHelper.calcTotalAmount(bill, mapping);
        assertFalse(some.containsKey("nosuchtotal"));
        same("0", some.get("totaltaxamount"));
        same("11", some.get("totalamount"));
    }

    @Test
    void fullAmountRecomputesRowsFromAmountsAndSetsTotals() {
        DynamicObject currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        // An amount-driven, tax-exclusive sale at exchange rate 2.
        DynamicObject sale = create("sm_salorder", "istax", false, "inputamount", true, "settlecurrency", currency,
                "exchangerate", d("2"));
        row(sale, "billentry", "qty", d("4"), "amount", d("100"), "taxrate", d("13"));
        // The price is derived as 100 / 4 = 25; the bill total becomes 113 with tax, and 226 in
        // base currency at rate 2.
        BillAmountHelper.calcFullAmount(new DynamicObject[] {sale});
        DynamicObject row = sale.getDynamicObjectCollection("billentry").get(0);
        same("25", row.get("price"));
        same("100.00", row.get("amount"));
        same("113.00", sale.get("totalallamount"));
        same("226.00", sale.get("curtotalallamount"));
    }
}
