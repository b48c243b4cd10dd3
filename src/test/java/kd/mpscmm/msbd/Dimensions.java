/*
 * Test fixtures for amount plans: a saved receipt condition built from rates or amounts, and the
 * two dimension services registered on the host. Both services look up the bill's plan material
 * field. Each returns the detail entry's material next to that field, keyed by entry name.
 */
package kd.mpscmm.msbd;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The other app's receipt/payment dimension services, as the host would offer them (the dimension
 * maps the material of the detail rows to the material column of the bill's plan entry), and the
 * receipt conditions the plans are generated from.
 */
public final class Dimensions {
    /**
     * Each bill and its change bill share one plan material field, written as entry.field.
     */
    private static final Map<String, String> PLAN_MATERIAL = Map.of(
            "sm_salorder", "recplanentry.r_material", "sm_xssalorder", "recplanentry.r_material",
            "pm_purorderbill", "purbillentry_pay.paymaterial", "pm_xspurorderbill", "purbillentry_pay.paymaterial",
            "conm_salcontract", "payentry.recmaterial", "conm_xsalcontract", "payentry.recmaterial",
            "conm_purcontract", "payentry.paymaterial", "conm_xpurcontract", "payentry.paymaterial",
            "sctm_scpo", "billentry_pay.paymaterial", "sctm_xscpo", "billentry_pay.paymaterial");

    private Dimensions() {
    }

    /** A saved receipt condition by rate (basis A) or by amount (basis B) with the given entry values. */
    public static DynamicObject recCondition(String basis, String... values) {
        DynamicObject condition = BusinessDataServiceHelper.newDynamicObject("bd_reccondition");
        // The number is RC plus the basis, so two conditions with the same basis get the same
        // number.
        condition.set("number", "RC" + basis);
        condition.set("basis", basis);
        for (String value : values) {
            // Basis A puts each value into rate, any other basis into amount; one entry row is
            // added per value, in order.
            condition.getDynamicObjectCollection("entry").addNew().set("A".equals(basis) ? "rate" : "amount", new BigDecimal(value));
        }
        DataStore.get().save(condition);
        return condition;
    }

    public static void register() {
        DispatchServiceHelper.register("bd", "sbd", "RecPayDimensionService", "getDimFieldMapping", args -> {
            // args[0] is the bill's entity number and must be one of PLAN_MATERIAL's keys; a
            // missing key leaves plan null.
            String plan = PLAN_MATERIAL.get((String) args[0]);
            Map<String, Map<String, String>> mapping = new LinkedHashMap<>();
            mapping.put("billentry", Map.of("material", "billentry.material"));
            // The entry name is the text before the dot, e.g. recplanentry from
            // recplanentry.r_material; LinkedHashMap keeps billentry first.
            mapping.put(plan.substring(0, plan.indexOf('.')), Map.of("material", plan));
            return mapping;
        });
        // Same lookup, but each entry maps to the set of its dimension fields instead of a
        // field-to-field mapping.
        DispatchServiceHelper.register("bd", "sbd", "RecPayDimensionService", "getRecPayDimensionFields", args -> {
            String plan = PLAN_MATERIAL.get((String) args[0]);
            Map<String, LinkedHashSet<String>> fields = new LinkedHashMap<>();
            fields.put("billentry", new LinkedHashSet<>(List.of("billentry.material")));
            fields.put(plan.substring(0, plan.indexOf('.')), new LinkedHashSet<>(List.of(plan)));
            return fields;
        });
    }
}
