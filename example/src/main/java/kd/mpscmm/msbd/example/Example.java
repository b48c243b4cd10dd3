/*
 * Drives the project's code end to end through the host, one step after another, and prints what
 * each step returns. It first registers the dimension service that the sales order's plan relies
 * on. It then works the pre-query SQL, JSON parameter and base data relation dialogs, and builds
 * an organization, a receipt condition and a two-row sales order. After editing and saving the
 * order's plan, it pushes a purchase application, runs the exchange rate upgrade step and totals
 * the order through the amount helper. Later steps read data saved by earlier ones, so the order
 * of the steps matters.
 */
package kd.mpscmm.msbd.example;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.business.helper.BillAmountHelper;
import kd.mpscmm.msbd.business.upgrade.CurrencyExchangeRateUpgradeServiceImpl;

/**
 * Plays the host's part once: opens the project's dialogs, edits and saves a sales order that
 * carries the project's plug-ins, pushes a bill, runs the upgrade step and calls one helper as
 * another app would. Every line it prints is what the project's code gave back.
 */
public class Example {

    public static void main(String[] args) {
        // The other app's receipt/payment dimension service belongs to the host: the material of
        // the detail rows is the dimension of the receipt plan.
        DispatchServiceHelper.register("bd", "sbd", "RecPayDimensionService", "getDimFieldMapping", a -> {
            Map<String, Map<String, String>> mapping = new LinkedHashMap<>();
            mapping.put("billentry", Map.of("material", "billentry.material"));
            mapping.put("recplanentry", Map.of("material", "recplanentry.r_material"));
            return mapping;
        });

        // The pre-query SQL dialog is filled in and confirmed with btnok; the printout shows what
        // it hands back to its caller and whether confirming closed it.
        FormView sql = Host.openForm("msbd_presqlselect", null);
        sql.setValue("sqlselect", "select fid from t_sm_salorder");
        sql.click("btnok");
        System.out.println("pre-query SQL dialog returned: " + sql.getReturnedData() + ", closed: " + sql.isClosed());

        // The dialog is opened with a jsonparameter holding timeout 30; row 0's parmval is set to
        // 60 before confirming, so the printout shows whether the returned data carries the edited
        // value.
        FormView json = Host.openForm("msbd_customjsonparam", Map.of("jsonparameter", Map.of("timeout", "30")));
        json.setValue("parmval", "60", 0);
        json.click("btnok");
        System.out.println("JSON parameter dialog returned: " + json.getReturnedData());

        // The business cloud and its bd and bos apps are stored first so the relation search below
        // has apps to name next to each language table.
        DynamicObject cloud = save("bos_devportal_bizcloud", "number", "BASE", "name", "Base cloud");
        for (String app : new String[] {"bd", "bos"}) {
            save("bos_devportal_bizapp", "number", app, "name", app + " app", "bizcloud", cloud);
        }
        FormView search = Host.openForm("msbd_searchbdrelation", null);
        search.setValue("billform", "sm_salorder");
        search.click("search");
        System.out.println("base data referenced by sm_salorder: " + column(search, "entryentity", "tablename"));
        // LinkedHashSet drops repeated table and app names while keeping the order the rows came
        // in.
        System.out.println("their language tables: " + new LinkedHashSet<>(column(search, "entryentitylang", "langtablename"))
                + " in apps " + new LinkedHashSet<>(column(search, "entryentitylang", "app")));

        DynamicObject org = save("bos_org", "number", "S01", "name", "Sales org");
        // Turns on famountplancheck for the organization the order below is booked under.
        SystemParamServiceHelper.setAppParameter("/JJVQ13HQZAJ", "03", (Long) org.getPkValue(), "famountplancheck", true);
        // A rate-based condition: basis A with rates 30 and 70, which together cover the whole
        // amount.
        DynamicObject condition = save("bd_reccondition", "number", "RC01", "basis", "A");
        row(condition, "entry", "rate", new BigDecimal("30"));
        row(condition, "entry", "rate", new BigDecimal("70"));
        // save() stored the condition before its rows existed, so it is saved again through
        // SaveServiceHelper once both rows are added; the order below is handled the same way.
        SaveServiceHelper.save(new DynamicObject[] {condition});
        // The order total of 100 equals the two row amounts, 60 and 40, that the plan is split
        // over.
        DynamicObject order = save("sm_salorder", "billno", "SO-001", "org", org, "reccondition", condition,
                "totalallamount", new BigDecimal("100"));
        row(order, "billentry", "material", save("bd_material", "number", "M1"), "amountandtax", new BigDecimal("60"));
        row(order, "billentry", "material", save("bd_material", "number", "M2"), "amountandtax", new BigDecimal("40"));
        SaveServiceHelper.save(new DynamicObject[] {order});

        FormView bill = Host.openBill("sm_salorder", order.getPkValue());
        System.out.println("order opened, plan material column visible: " + bill.isVisible("r_material"));
        // Choosing a dimension makes the plan split per material; with rates 30 and 70 the
        // expected split is 60 × 30% = 18 and 60 × 70% = 42 for M1, and 12 and 28 for M2.
        bill.setValue("recdimension", save("bd_recpaydimension", "number", "MAT", "name", "Material"));
        System.out.println("plan after choosing the material dimension: " + plan(bill));
        System.out.println("save: " + bill.invokeOperation("save"));
        // Sets the first plan row's amount to 1, away from the split just generated, so the second
        // save runs with a plan that no longer matches the order's amounts while famountplancheck
        // is on.
        bill.getModel().getEntryEntity("recplanentry").get(0).set("r_recadvanceamount", new BigDecimal("1"));
        System.out.println("save with a wrong plan amount: " + bill.invokeOperation("save"));

        // A tax-inclusive purchase application in a currency with amount precision 2.
        DynamicObject apply = save("pm_purapplybill", "billno", "PR-001", "istax", true,
                "currency", save("bd_currency", "number", "CNY", "name", "RMB", "amtprecision", 2));
        // 2 × 113 gives 226 including tax; at 13% that splits into 200 net and 26 tax.
        row(apply, "billentry", "qty", new BigDecimal("2"), "priceandtax", new BigDecimal("113"), "taxrate", new BigDecimal("13"));
        SaveServiceHelper.save(new DynamicObject[] {apply});
        // Pushes the bill to its own entity type and takes the first bill produced; that bill's
        // first row carries the recalculated amounts.
        DynamicObject pushed = Host.push("pm_purapplybill", "pm_purapplybill", apply.getPkValue()).get(0);
        DynamicObject pushedRow = pushed.getDynamicObjectCollection("billentry").get(0);
        System.out.println("pushed purchase application: amount " + pushedRow.getBigDecimal("amount") + ", tax "
                + pushedRow.getBigDecimal("taxamount") + ", total " + pushed.getBigDecimal("totalallamount"));

        // The upgrade step is run by class name; afterwards the first fvalue in t_msbd_dbparam on
        // the scm route is read back, or null when the table has no rows.
        Host.runUpgrade(CurrencyExchangeRateUpgradeServiceImpl.class.getName());
        System.out.println("upgrade step run: currency_exchange_rate_upper = " + kd.bos.db.DB.query(
                new kd.bos.db.DBRoute("scm"), "SELECT fvalue FROM t_msbd_dbparam", rs -> rs.next() ? rs.getString("fvalue") : null));

        // The order is reloaded from storage so the totals are calculated on what was saved;
        // TreeMap sorts the keys so the printout has a fixed order.
        Map<String, BigDecimal> totals = BillAmountHelper.calcTotalAmount(
                BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sm_salorder"));
        System.out.println("another app's call, calcTotalAmount of SO-001: " + new java.util.TreeMap<>(totals));
    }

    /**
     * Creates an object of the entity, sets the alternating name and value pairs and stores it
     * straight in the host data store; an odd number of values runs past the array end.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        DataStore.get().save(obj);
        return obj;
    }

    /**
     * Appends one row to the named entry of owner and fills it from the name and value pairs;
     * nothing is saved here, so callers save the owner afterwards.
     */
    private static void row(DynamicObject owner, String entry, Object... values) {
        DynamicObject row = owner.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }

    /**
     * Reads one field as text from every row of an entry in the form's model, in row order.
     */
    private static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).toList();
    }

    /**
     * Formats each plan row as material number, rate with % and amount, with trailing zeros
     * stripped, e.g. M1 30% 18; every row must have a material, so this is used only after a
     * dimension is chosen.
     */
    private static List<String> plan(FormView view) {
        return view.getModel().getEntryEntity("recplanentry").stream()
                .map(r -> r.getDynamicObject("r_material").getString("number") + " "
                        + r.getBigDecimal("r_recadvancerate").stripTrailingZeros().toPlainString() + "% "
                        + r.getBigDecimal("r_recadvanceamount").stripTrailingZeros().toPlainString())
                .toList();
    }
}
