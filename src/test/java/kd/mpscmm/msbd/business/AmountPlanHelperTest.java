/*
 * Checks how amount plans are generated from receipt and payment conditions and recomputed when
 * amounts change. It covers sales and purchase orders as well as an open order form. Every test
 * first registers the dimension services and saves a dimension, two materials and a currency.
 * Plans are read back as material:rate:amount strings.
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
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.Dimensions;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;

class AmountPlanHelperTest extends HostTest {
    private DynamicObject dimension;
    private DynamicObject m1;
    private DynamicObject m2;
    private DynamicObject cny;

    @BeforeEach
    void data() {
        // Registration must come before the helper calls, which ask the dimension services for the
        // plan's material field.
        Dimensions.register();
        dimension = save("bd_recpaydimension", "number", "MAT");
        m1 = save("bd_material", "number", "M1");
        m2 = save("bd_material", "number", "M2");
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
    }


    private static List<String> plan(DynamicObject bill, String entry, String material, String rate, String amount) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : bill.getDynamicObjectCollection(entry)) {
            DynamicObject m = r.getDynamicObject(material);
            // Rows without a material print as -, which is the shape of a plan made without a
            // dimension; trailing zeros are dropped, so 30.00 prints as 30.
            rows.add((m == null ? "-" : m.getString("number")) + ":" + r.getBigDecimal(rate).stripTrailingZeros().toPlainString()
                    + ":" + r.getBigDecimal(amount).stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    private static List<String> salesPlan(DynamicObject bill) {
        return plan(bill, "recplanentry", "r_material", "r_recadvancerate", "r_recadvanceamount");
    }

    @Test
    void salesPlansAreGeneratedFromTheConditionWithAndWithoutDimension() {
        // A total of 100 split by rates 30 and 70.
        DynamicObject bill = create("sm_salorder", "reccondition", Dimensions.recCondition("A", "30", "70"), "settlecurrency", cny,
                "totalallamount", d("100"));
        row(bill, "billentry", "material", m1, "amountandtax", d("60"));
        row(bill, "billentry", "material", m2, "amountandtax", d("40"));
        // Without recdimension, one plan row is made per condition row over the bill total: 30%
        // and 70% of 100 are 30 and 70.
        AmountPlanHelper.changeAmountConditionForDynamicObject(AmountPlanContextHelper.getContext("sm_salorder"), bill);
        assertEquals(List.of("-:30:30", "-:70:70"), salesPlan(bill));
        bill.set("totalallamount", d("200"));
        // Recalculation keeps the rows and rates and only rescales the amounts: 30% and 70% of 200
        // give 60 and 140.
        AmountPlanHelper.calAmountPlanForDynamicObject(AmountPlanContextHelper.getContext("sm_salorder"), bill);
        assertEquals(List.of("-:30:60", "-:70:140"), salesPlan(bill));

        // Plan rows are cleared so the run with a dimension starts from none.
        bill.getDynamicObjectCollection("recplanentry").clear();
        bill.set("recdimension", dimension);
        // With the dimension, each material gets its own split over its row amount: 60 gives 18
        // and 42, 40 gives 12 and 28, grouped by material.
        AmountPlanHelper.changeAmountConditionForDynamicObject(AmountPlanContextHelper.getContext("sm_salorder"), bill);
        assertEquals(List.of("M1:30:18", "M1:70:42", "M2:30:12", "M2:70:28"), salesPlan(bill));
        bill.getDynamicObjectCollection("billentry").get(1).set("amountandtax", d("140"));
        // Only M2's row changed, to 140, so only its group moves, to 42 and 98; M1 keeps 18 and
        // 42.
        AmountPlanHelper.calAmountPlanForDynamicObject(AmountPlanContextHelper.getContext("sm_salorder"), bill);
        assertEquals(List.of("M1:30:18", "M1:70:42", "M2:30:42", "M2:70:98"), salesPlan(bill));
    }

    @Test
    void purchasePlansComeFromThePayConditionService() {
        DynamicObject item = save("bos_assistantdata_detail", "number", "ADV", "name", "Advance");
        // The pay condition service returns two plan rows, 40 and 60, both with rate 0 and only
        // the first marked as prepayment.
        DispatchServiceHelper.register("bd", "sbd", "PayConditionService", "getPayPlanData", args -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (String amount : new String[] {"40", "60"}) {
                Map<String, Object> row = new HashMap<>();
                row.put("itemname", item.getPkValue());
                row.put("ispre", "40".equals(amount));
                row.put("amount", d(amount));
                row.put("rate", BigDecimal.ZERO);
                rows.add(row);
            }
            return rows;
        });
        // Basis B: the condition is by amount.
        DynamicObject condition = save("bd_paycondition", "number", "PC", "basis", "B");
        DynamicObject bill = create("pm_purorderbill", "paycondition", condition, "settlecurrency", cny,
                "totalallamount", d("100"), "paydimension", dimension, "biztime", new GregorianCalendar(2026, 0, 1).getTime());
        row(bill, "billentry", "material", m1, "amountandtax", d("60"));
        row(bill, "billentry", "material", m2, "amountandtax", d("40"));
        AmountPlanHelper.changeAmountConditionForDynamicObject(AmountPlanContextHelper.getContext("pm_purorderbill"), bill);
        // Each material gets both amounts; with a total of 100, each rate equals its amount, 40
        // and 60.
        assertEquals(List.of("M1:40:40", "M1:60:60", "M2:40:40", "M2:60:60"),
                plan(bill, "purbillentry_pay", "paymaterial", "payrate", "payamount"));
        // An amount-based condition leaves ispayrate off.
        assertEquals(false, bill.getBoolean("ispayrate"));
        DynamicObject first = bill.getDynamicObjectCollection("purbillentry_pay").get(0);
        // The plan date comes from the bill's biztime, the item name from the returned itemname
        // id, and ispre becomes isprepay.
        assertEquals(bill.get("biztime"), first.get("paydate"));
        assertEquals("Advance", first.getDynamicObject("payname").getString("name"));
        assertEquals(true, first.getBoolean("isprepay"));
    }

    @Test
    void anOpenOrdersPlanFollowsItsAmounts() {
        // An amount-based condition of 40 and 60 on a single row worth 60.
        DynamicObject bill = create("sm_salorder", "reccondition", Dimensions.recCondition("B", "40", "60"), "settlecurrency", cny,
                "totalallamount", d("60"), "recdimension", dimension);
        row(bill, "billentry", "material", m1, "amountandtax", d("60"));
        AmountPlanHelper.changeAmountConditionForDynamicObject(AmountPlanContextHelper.getContext("sm_salorder"), bill);
        // The plan is generated on the object and stored before the form is opened, so the view
        // loads an order that already has its plan.
        DataStore.get().save(bill);
        FormView view = Host.openBill("sm_salorder", bill.getPkValue());
        assertEquals(List.of("M1:40:40", "M1:60:60"), salesPlan(view.getModel().getDataEntity()));
        // A new detail row for M2 worth 100 is added through the view, as a user would add it,
        // before the plan is recalculated on the view.
        int row = view.getModel().createNewEntryRow("billentry");
        view.setValue("material", m2, row);
        view.setValue("amountandtax", d("100"), row);
        AmountPlanHelper.calAmountPlanForView(AmountPlanContextHelper.getContext("sm_salorder"), view);
        // the new group's rows follow the amount condition: its amounts, and rates derived from them
        assertEquals(List.of("M1:40:40", "M1:60:60", "M2:40:40", "M2:60:60"), salesPlan(view.getModel().getDataEntity()));
    }
}
