/*
 * Checks which fields and rows a purchase order change bill locks when opened. Locking depends on
 * whether the source order already has downstream bills and, if it has none, on the contracts it
 * was pushed from. Locks are computed on open, cached in the page cache, and applied again on row
 * clicks, toolbar items, grid binding and a successful save. order() and contract() build the
 * source data through Host.push, and openChange() builds and opens the change bill.
 */
package kd.mpscmm.msbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.mpscmm.msbd.Dimensions;
import kd.mpscmm.msbd.HostTest;

class ChangeBillLockTest extends HostTest {
    private DynamicObject dimension;
    private DynamicObject material;

    @BeforeEach
    void data() {
        // Registers the payment dimensions before the dimension record is saved.
        Dimensions.register();
        dimension = save("bd_recpaydimension", "number", "MAT");
        material = save("bd_material", "number", "M1");
    }

    /** A purchase order, pushed from the given contracts (one detail row each) or with one plain row. */
    private DynamicObject order(DynamicObject... contracts) {
        // With no contracts, the order has one plain detail row and no source contract.
        if (contracts.length == 0) {
            DynamicObject order = create("pm_purorderbill", "paydimension", dimension);
            row(order, "billentry", "material", material);
            DataStore.get().save(order);
            return order;
        }
        // Each contract is pushed into its own order. The first order is kept, and each other
        // order's first detail row is moved into it, so every detail row traces back to one
        // contract.
        DynamicObject order = Host.push("conm_purcontract", "pm_purorderbill", contracts[0].getPkValue()).get(0);
        for (int i = 1; i < contracts.length; i++) {
            DynamicObject other = Host.push("conm_purcontract", "pm_purorderbill", contracts[i].getPkValue()).get(0);
            order.getDynamicObjectCollection("billentry").add(other.getDynamicObjectCollection("billentry").get(0));
        }
        DataStore.get().save(order);
        return order;
    }

    /**
     * prop is stored as conmprop, and a null dimension leaves the contract without a pay
     * dimension.
     */
    private DynamicObject contract(String prop, DynamicObject contractDimension) {
        DynamicObject contract = create("conm_purcontract", "conmprop", prop, "paydimension", contractDimension);
        row(contract, "billentry", "material", material);
        DataStore.get().save(contract);
        return contract;
    }

    /** The change bill of the order: detail rows B then A, plan rows (none) then A. */
    private FormView openChange(DynamicObject order) {
        // Linked to the order through sourcebillid, which is how the plugin finds the source.
        DynamicObject change = create("pm_xspurorderbill", "sourcebillid", order.getPkValue(), "paydimension", dimension);
        // One "B" row per existing order row, standing for rows already on the order.
        for (int i = 0; i < order.getDynamicObjectCollection("billentry").size(); i++) {
            row(change, "billentry", "material", material, "entrychangetype", "B");
        }
        // One "A" row at the end, standing for a newly added row.
        row(change, "billentry", "material", material, "entrychangetype", "A");
        // A plan row with no change type, followed by one marked "A".
        row(change, "purbillentry_pay", "paymaterial", material);
        row(change, "purbillentry_pay", "paymaterial", material, "payentrychangetype", "A");
        DataStore.get().save(change);
        return Host.openBill("pm_xspurorderbill", change.getPkValue());
    }

    @Test
    void aSourceWithDownstreamBillsLocksConditionDimensionAndTheOldRows() {
        DynamicObject order = order();
        // Pushing the order to another order gives it a downstream bill.
        Host.push("pm_purorderbill", "pm_purorderbill", order.getPkValue());
        FormView view = openChange(order);
        // With a downstream bill, pay condition and dimension are both locked.
        assertFalse(view.isEnabled("paycondition"));
        assertFalse(view.isEnabled("paydimension"));
        // The old "B" detail row is locked and the new "A" row stays editable.
        assertFalse(view.isEnabled("material", 0));
        assertTrue(view.isEnabled("material", 1));
        // The plan row without a change type is locked and the "A" plan row is not.
        assertFalse(view.isEnabled("paymaterial", 0));
        assertTrue(view.isEnabled("paymaterial", 1));
        // Locks are cached under lockedRowsByEntryStr for later reapplying, and no setEnable entry
        // is kept.
        assertNull(view.getPageCache().get("setEnable"));
        assertNotNull(view.getPageCache().get("lockedRowsByEntryStr"));
    }

    @Test
    void withoutDownstreamBillsTheSourcesContractsDecide() {
        // A contract with conmprop "A" locks pay condition but leaves dimension and detail rows
        // editable.
        FormView frame = openChange(order(contract("A", dimension)));
        assertFalse(frame.isEnabled("paycondition"));
        // An order pushed from one "A" contract leaves the pay dimension editable.
        assertTrue(frame.isEnabled("paydimension"));
        assertTrue(frame.isEnabled("material", 0));

        // Two "B" contracts, the first without a dimension and the second with one.
        FormView normal = openChange(order(contract("B", null), contract("B", dimension)));
        assertFalse(normal.isEnabled("paycondition"));
        assertFalse(normal.isEnabled("paydimension"));
        assertTrue(normal.isEnabled("material", 0));
        // Row 1, which comes from the contract that has a dimension, is locked, while row 0 is
        // not.
        assertFalse(normal.isEnabled("material", 1));
        assertTrue(normal.isEnabled("paymaterial", 0));

        // No downstream bill and no contract means nothing is locked.
        FormView none = openChange(order());
        assertTrue(none.isEnabled("paycondition"));
        assertTrue(none.isEnabled("paydimension"));
    }

    @Test
    void rowClicksToolbarItemsAndGridBindingReapplyTheCachedLocks() {
        DynamicObject order = order();
        Host.push("pm_purorderbill", "pm_purorderbill", order.getPkValue());
        FormView view = openChange(order);

        // Enables the cell by hand so the next step has to lock it again.
        view.setEnable(true, 0, "material");
        // Clicking a row applies the cached locks again.
        view.clickRow("billentry", 0);
        assertFalse(view.isEnabled("material", 0));

        view.setEnable(true, 0, "material");
        // With rows 0 and 1 selected, modifyrow applies the locks again.
        view.selectRows("billentry", 0, 1);
        view.itemClick("tbmainentry", "modifyrow");
        assertFalse(view.isEnabled("material", 0));

        view.setEnable(true, 0, "paymaterial");
        // Adding a plan row applies the plan-row locks again.
        view.itemClick("toolbar_pay", "addrow_pay");
        assertFalse(view.isEnabled("paymaterial", 0));

        view.setEnable(true, 0, "material");
        // Binding the grid applies the locks again.
        view.bindGrid("billentry");
        assertFalse(view.isEnabled("material", 0));

        // Locks are reapplied only to cached rows, so the new row stays editable after a click.
        view.clickRow("billentry", 1);
        assertTrue(view.isEnabled("material", 1));
    }

    @Test
    void aSuccessfulSaveAppliesTheLocksAgain() {
        DynamicObject order = order();
        FormView view = openChange(order);
        assertTrue(view.isEnabled("paydimension"));
        // The downstream bill appears only after the form was opened, so the locks shown so far
        // are stale.
        Host.push("pm_purorderbill", "pm_purorderbill", order.getPkValue());
        // A successful save works the locks out again from the current data.
        view.invokeOperation("save");
        assertFalse(view.isEnabled("paydimension"));
        assertFalse(view.isEnabled("material", 0));
    }
}
