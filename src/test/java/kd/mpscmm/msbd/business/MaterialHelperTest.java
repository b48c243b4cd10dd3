/*
 * Exercises MaterialHelper: quantity and rate conversion between units, the unit list of a
 * material, the check between line type and material, group ancestors and the line-type filter
 * from another app's service. Each test saves its own material, units and conversion rows through
 * the unit and conversion helpers, then calls MaterialHelper with loaded objects or with ids.
 * Several methods take a boolean that chooses the cached path; the rates test shows a cached rate
 * outliving a later save while the uncached path reads the new value.
 */
package kd.mpscmm.msbd.business;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.helper.MaterialHelper;

class MaterialHelperTest extends HostTest {

    /**
     * precision is the number of decimal places of the unit, and precisionaccount picks how a
     * converted quantity is rounded, as the first test shows.
     */
    private DynamicObject unit(String number, int precision, String account) {
        return save("bd_measureunit", "number", number, "precision", precision, "precisionaccount", account);
    }

    /**
     * For the given material, one src unit equals numerator/denominator des units: a kg-to-g row
     * of 1000/1 gives a rate of 1000, and a box row of 1/3 turns 20 into 6.67.
     */
    private DynamicObject conversion(DynamicObject material, DynamicObject src, DynamicObject des, int numerator, int denominator) {
        return save("bd_measureunitconv", "material", material, "srcunit", src, "desunit", des,
                "numerator", numerator, "denominator", denominator);
    }

    @Test
    void quantityConvertsBetweenUnitsWithTheTargetUnitsRounding() {
        DynamicObject material = save("bd_material", "number", "M1");
        Long id = (Long) material.getPkValue();
        DynamicObject box = unit("box", 0, "1");
        DynamicObject up = unit("up", 2, "3");
        DynamicObject down = unit("down", 2, "2");
        DynamicObject half = unit("half", 2, "1");
        DynamicObject none = unit("none", 2, "1");
        // All three targets get the same 1/3 rate, so only their rounding differs: 20 × 1/3 =
        // 6.666…, rounded to 2 places.
        for (DynamicObject des : List.of(up, down, half)) {
            conversion(material, box, des, 1, 3);
        }
        BigDecimal qty = new BigDecimal("20");
        // With precisionaccount 3 the result rounds to 6.67, with 2 it is cut to 6.66, and with 1
        // it rounds to 6.67.
        assertEquals(new BigDecimal("6.67"), MaterialHelper.getDesQtyConv(id, box, qty, up, true));
        assertEquals(new BigDecimal("6.66"), MaterialHelper.getDesQtyConv(id, box, qty, down, false));
        assertEquals(new BigDecimal("6.67"), MaterialHelper.getDesQtyConv(id, box, qty, half, false));
        // The reverse row 3/1 gives 20 × 3 = 60, expected here with ten decimal places rather than
        // box's zero.
        conversion(material, up, box, 3, 1);
        assertEquals(new BigDecimal("60.0000000000"), MaterialHelper.getDesQtyConv(id, up, qty, box, false));
        // When source and target are the same unit, the input instance itself comes back; the same
        // happens for a target with no conversion row.
        assertSame(qty, MaterialHelper.getDesQtyConv(id, box, qty, box, true));
        assertSame(qty, MaterialHelper.getDesQtyConv(id, box, qty, none, true));
    }

    @Test
    void ratesFractionsAndTheCachedAndUncachedPaths() {
        DynamicObject material = save("bd_material", "number", "M2");
        Long id = (Long) material.getPkValue();
        DynamicObject kg = unit("kg", 2, "1");
        DynamicObject g = unit("g", 0, "1");
        DynamicObject t = unit("t", 0, "1");
        DynamicObject conv = conversion(material, kg, g, 1000, 1);
        // compareTo is used because the returned scale may differ from that of the literal.
        assertEquals(0, new BigDecimal("1000").compareTo(MaterialHelper.getMUConv(id, kg, g, true)));
        // With no kg-to-t row, getMUConv falls back to ONE, while checkMUConv returns null, as it
        // also does for identical units.
        assertEquals(BigDecimal.ONE, MaterialHelper.getMUConv(id, kg, t, false));
        assertNull(MaterialHelper.checkMUConv(id, kg, t, false));
        assertNull(MaterialHelper.checkMUConv(id, kg, kg, false));
        // Identical unit ids give the fraction 1/1, and a null material id gives null.
        assertArrayEquals(new int[] {1, 1}, MaterialHelper.getMUConvFraction(id, 5L, 5L, true));
        assertNull(MaterialHelper.getMUConvFraction(null, 5L, 6L, true));

        conv.set("numerator", 999);
        DataStore.get().save(conv);
        Long kgId = (Long) kg.getPkValue();
        Long gId = (Long) g.getPkValue();
        assertEquals(0, new BigDecimal("1000").compareTo(MaterialHelper.getMUConv(id, kgId, gId, true)));
        assertEquals(0, new BigDecimal("999").compareTo(MaterialHelper.getMUConv(id, kgId, gId, false)));
        assertEquals(0, new BigDecimal("999").compareTo(MaterialHelper.checkMUConv(id, kg, g, false)));
        // The fraction comes back as {numerator, denominator} of the stored row.
        assertArrayEquals(new int[] {999, 1}, MaterialHelper.getMUConvFraction(id, kgId, gId, false));
    }

    @Test
    void unitsOfAMaterialComeBackThroughTheCache() {
        DynamicObject material = save("bd_material", "number", "M3");
        Long id = (Long) material.getPkValue();
        DynamicObject pcs = unit("pcs", 0, "1");
        DynamicObject box = unit("box", 0, "1");
        DynamicObject other = unit("other", 0, "1");
        conversion(material, box, pcs, 12, 1);
        // The only row runs box to pcs, yet the check passes with pcs as the first unit, and a
        // unit always matches itself; a unit with no row fails.
        assertTrue(MaterialHelper.checkUnit(id, (Long) pcs.getPkValue(), (Long) box.getPkValue()));
        assertTrue(MaterialHelper.checkUnit(id, (Long) pcs.getPkValue(), (Long) pcs.getPkValue()));
        assertFalse(MaterialHelper.checkUnit(id, (Long) pcs.getPkValue(), (Long) other.getPkValue()));
        // The list holds two entries, pcs plus box, the one unit linked to it by a conversion row.
        assertEquals(2, MaterialHelper.getAllMUList(id, (Long) pcs.getPkValue(), true).size());
    }

    @Test
    void lineTypeAcceptsMaterialsWithItsServiceAttribute() {
        DynamicObject stock = save("bd_serviceattribute", "number", "stock");
        DynamicObject service = save("bd_serviceattribute", "number", "service");
        // The master is built first so the multi-select can be filled before saving, and the
        // material points to it through masterid.
        DynamicObject master = create("bd_material", "number", "MM");
        select(master, "serviceattribute", stock);
        DataStore.get().save(master);
        DynamicObject material = save("bd_material", "number", "M4", "masterid", master);
        DynamicObject stockLine = save("bd_linetype", "number", "L1", "serviceattribute", stock);
        DynamicObject serviceLine = save("bd_linetype", "number", "L2", "serviceattribute", service);
        // With true the material's master is consulted and its stock attribute matches the stock
        // line type; with false the object passed is checked directly, which is why the master
        // itself passes.
        assertTrue(MaterialHelper.checkLineTypeAndMaterial(material, stockLine, true));
        assertTrue(MaterialHelper.checkLineTypeAndMaterial(master, stockLine, false));
        assertFalse(MaterialHelper.checkLineTypeAndMaterial(material, serviceLine, true));
        // A line type with no service attribute never matches.
        assertFalse(MaterialHelper.checkLineTypeAndMaterial(material, save("bd_linetype", "number", "L3"), true));
    }

    @Test
    void groupAncestorsAreNearestFirstAndSkipMissingSuperiors() {
        // Groups are saved out of order; longnumber holds the path from the root separated by "!",
        // and ancestors come back nearest first, so the leaf gives [mid, root] and the root gives
        // an empty list.
        DynamicObject root = save("bd_materialgroup", "number", "01", "longnumber", "01");
        DynamicObject leaf = save("bd_materialgroup", "number", "010203", "longnumber", "01!0102!010203");
        DynamicObject mid = save("bd_materialgroup", "number", "0102", "longnumber", "01!0102");
        Map<Long, List<Long>> ancestors = MaterialHelper.queryMaterialGroupAncestors(
                Set.of((Long) leaf.getPkValue(), (Long) root.getPkValue()));
        assertEquals(List.of(mid.getPkValue(), root.getPkValue()), ancestors.get(leaf.getPkValue()));
        assertEquals(List.of(), ancestors.get(root.getPkValue()));
        // After mid is deleted, the leaf's ancestors skip it and keep only the root.
        DataStore.get().delete("bd_materialgroup", mid.getPkValue());
        assertEquals(List.of(root.getPkValue()),
                MaterialHelper.queryMaterialGroupAncestors(Set.of((Long) leaf.getPkValue())).get(leaf.getPkValue()));
    }

    @Test
    void lineTypeFilterComesFromTheOtherAppsService() {
        // The stub stands in for the mscommon service and builds a filter from args[2], the third
        // argument passed in, here 3L.
        DispatchServiceHelper.register("mpscmm", "mscommon", "BillTypeMaterialService", "getQFilterByLineType",
                args -> new QFilter[] {new QFilter("linetype", "=", args[2])});
        QFilter[] filters = MaterialHelper.getQFilterByLineType(1L, 2L, 3L, true);
        assertEquals(3L, filters[0].getValue());
        // A null second argument returns null instead of a filter.
        assertNull(MaterialHelper.getQFilterByLineType(1L, null, 3L, true));
    }
}
