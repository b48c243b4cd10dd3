/*
 * Drives opened sales-order forms through a form host to check how the receipt plan recplanentry
 * is kept in step with the material detail billentry. The forms are sm_salorder and the change
 * bill sm_xssalorder, and the plan is watched as the receipt dimension recdimension is set or
 * cleared, or as detail materials change. Before each test the dimension MAT and the materials M1
 * and M2 are saved anew. salesOrder builds and stores a bill, Host.openBill loads it by key, and
 * the test changes values on the view. plan then flattens the plan rows into strings that are
 * compared in row order.
 */
package kd.mpscmm.msbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataModel;
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.mpscmm.msbd.Dimensions;
import kd.mpscmm.msbd.HostTest;

class PlanUpkeepTest extends HostTest {
    private DynamicObject dimension;
    private DynamicObject m1;
    private DynamicObject m2;

    @BeforeEach
    void data() {
        Dimensions.register();
        dimension = save("bd_recpaydimension", "number", "MAT");
        m1 = save("bd_material", "number", "M1");
        m2 = save("bd_material", "number", "M2");
    }


    /**
     * Takes the detail as alternating material and amount-string pairs, so (m1, "60", m2, "40")
     * makes two detail rows; an odd count fails on rows[i + 1]. The header total is always 100 and
     * the currency has two decimals, whatever the detail adds up to.
     */
    DynamicObject salesOrder(String entity, DynamicObject condition, Object... rows) {
        DynamicObject bill = create(entity, "reccondition", condition, "totalallamount", d("100"), "settlecurrency",
                save("bd_currency", "number", "CNY", "amtprecision", 2));
        for (int i = 0; i < rows.length; i += 2) {
            row(bill, "billentry", "material", rows[i], "amountandtax", d((String) rows[i + 1]));
        }
        // Stored because the tests open the form by primary key.
        DataStore.get().save(bill);
        return bill;
    }

    /**
     * Renders each plan row as the material number ("-" when there is none), the rate and the
     * amount with trailing zeros stripped, plus the change type when one is set; a row with M1,
     * 30.00 and 18.00 reads "M1:30:18".
     */
    static List<String> plan(FormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("recplanentry");
        return rows.stream().map(r -> (r.getDynamicObject("r_material") == null ? "-" : r.getDynamicObject("r_material").getString("number"))
                + ":" + r.getBigDecimal("r_recadvancerate").stripTrailingZeros().toPlainString()
                + ":" + r.getBigDecimal("r_recadvanceamount").stripTrailingZeros().toPlainString()
                + (r.getString("recentrychangetype") == null || r.getString("recentrychangetype").isEmpty() ? "" : ":" + r.getString("recentrychangetype"))).toList();
    }

    @Test
    void openingShowsOrHidesThePlansDimensionAndMaterialAmountColumns() {
        DynamicObject plain = salesOrder("sm_salorder", null, m1, "60");
        FormView view = Host.openBill("sm_salorder", plain.getPkValue());
        assertFalse(view.isVisible("recamt"));
        assertFalse(view.isVisible("r_material"));
        assertFalse(view.isVisible("r_projectname"));

        // The dimension is saved and the bill reopened, so the next checks see the columns as
        // decided on opening.
        plain.set("recdimension", dimension);
        DataStore.get().save(plain);
        FormView withDimension = Host.openBill("sm_salorder", plain.getPkValue());
        assertTrue(withDimension.isVisible("recamt"));
        assertTrue(withDimension.isVisible("prerecamt"));
        assertTrue(withDimension.isVisible("r_material"));
        assertFalse(withDimension.isVisible("r_project"));
    }

    @Test
    void changingTheDimensionRegeneratesThePlanPerDetailGroup() {
        FormView byRate = Host.openBill("sm_salorder",
                salesOrder("sm_salorder", Dimensions.recCondition("A", "30", "70"), m1, "60", m2, "40", m1, "0.01").getPkValue());
        byRate.setValue("recdimension", dimension);
        // Groups are per material and split by the rates. M1 adds to 60 + 0.01 = 60.01, so 30%
        // gives 18.003, kept as 18 at two decimals, and the 70% row takes the remainder 42.01; M2
        // gives 12 and 28.
        assertEquals(List.of("M1:30:18", "M1:70:42.01", "M2:30:12", "M2:70:28"), plan(byRate));

        FormView byAmount = Host.openBill("sm_salorder",
                salesOrder("sm_salorder", Dimensions.recCondition("B", "40", "60"), m1, "60", m2, "40").getPkValue());
        byAmount.setValue("recdimension", dimension);
        // With the condition built from "B", each group gets 40 and 60 as both rate and amount,
        // not shares of its own total of 60 or 40.
        assertEquals(List.of("M1:40:40", "M1:60:60", "M2:40:40", "M2:60:60"), plan(byAmount));
        byAmount.setValue("recdimension", null);
        // Clearing the dimension leaves a single plan with no material.
        assertEquals(List.of("-:40:40", "-:60:60"), plan(byAmount));
    }

    @Test
    void onAChangeBillTheOldRowsStayAsCancelledAndTheNewOnesAreAdded() {
        DynamicObject bill = salesOrder("sm_xssalorder", Dimensions.recCondition("A", "100"), m1, "60", m2, "40");
        row(bill, "recplanentry", "r_recadvancerate", d("100"), "r_recadvanceamount", d("100"), "recentrychangetype", "B");
        DataStore.get().save(bill);
        FormView view = Host.openBill("sm_xssalorder", bill.getPkValue());
        view.setValue("recdimension", dimension);
        // The existing row stays, zeroed and marked C, ahead of the regenerated rows, which are
        // marked A.
        assertEquals(List.of("-:0:0:C", "M1:100:60:A", "M2:100:40:A"), plan(view));
    }

    @Test
    void aNewPlanRowCopiesDimensionValues() {
        DynamicObject bill = salesOrder("sm_salorder", Dimensions.recCondition("A", "100"), m1, "60", m2, "40", m1, "5");
        bill.set("recdimension", dimension);
        DataStore.get().save(bill);
        FormView view = Host.openBill("sm_salorder", bill.getPkValue());
        view.getModel().createNewEntryRow("recplanentry");
        // After one new-row call the plan holds one zero row per material group; the two M1 detail
        // rows share a single group.
        assertEquals(List.of("M1:0:0", "M2:0:0"), plan(view));
        view.selectRows("recplanentry", 0);
        view.getModel().createNewEntryRow("recplanentry");
        assertEquals("M1:0:0", plan(view).get(2));
        view.selectRows("recplanentry", 1);
        view.getModel().createNewEntryRow("recplanentry");
        assertEquals("M2:0:0", plan(view).get(3));
        view.selectRows("recplanentry");
        view.getModel().createNewEntryRow("recplanentry");
        // With nothing selected the new row still carries M2, which matches both the last row and
        // the previous selection.
        assertEquals("M2:0:0", plan(view).get(4));
    }

    @Test
    void changingADetailDimensionMovesItsAmountBetweenPlanGroups() {
        FormView view = Host.openBill("sm_salorder",
                salesOrder("sm_salorder", Dimensions.recCondition("A", "30", "70"), m1, "50", m1, "10", m2, "40").getPkValue());
        view.setValue("recdimension", dimension);
        assertEquals(List.of("M1:30:18", "M1:70:42", "M2:30:12", "M2:70:28"), plan(view));
        view.setValue("material", m2, 1);
        // Moving detail row 1 (M1, 10) to M2 leaves M1 at 50 (15/35) and raises M2 to 50 (15/35).
        assertEquals(List.of("M1:30:15", "M1:70:35", "M2:30:15", "M2:70:35"), plan(view));
        view.setValue("material", m2, 0);
        // Once no detail row has M1, its plan rows go away and M2's 100 splits 30/70.
        assertEquals(List.of("M2:30:30", "M2:70:70"), plan(view));

        FormView batch = Host.openBill("sm_salorder",
                salesOrder("sm_salorder", Dimensions.recCondition("A", "30", "70"), m1, "50", m2, "10", m2, "40").getPkValue());
        batch.setValue("recdimension", dimension);
        ((DataModel) batch.getModel()).batchFill("material", save("bd_material", "number", "M3"), 0, 1);
        // The batch fill covers the first two rows: M3 then holds 50 + 10 = 60 (18/42), and M2
        // keeps only 40 (12/28).
        assertEquals(List.of("M2:30:12", "M2:70:28", "M3:30:18", "M3:70:42"), plan(batch));
    }
}
