/*
 * Drives three dialog forms through Host and FormView and checks what they return or list. The SQL
 * dialog hands its text back to the parent. The JSON parameter dialog turns a map into rows and
 * back. The search form lists the base data used by the given bills, along with their language
 * tables.
 */
package kd.mpscmm.msbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.mpscmm.msbd.HostTest;

class DialogFormsTest extends HostTest {

    @Test
    void preQuerySqlGoesBackToTheParentAndClosesTheDialog() {
        // Opened without parameters.
        FormView view = Host.openForm("msbd_presqlselect", null);
        view.setValue("sqlselect", "select fid from t_pm_purbill");
        view.click("btnok");
        // OK passes the typed SQL back unchanged as the returned data.
        assertEquals("select fid from t_pm_purbill", view.getReturnedData());
        assertTrue(view.isClosed());

        // An empty field still closes on OK, but returns nothing.
        FormView empty = Host.openForm("msbd_presqlselect", null);
        empty.click("btnok");
        assertTrue(empty.isClosed());
        assertNull(empty.getReturnedData());
    }

    @Test
    void jsonParameterRowsComeBackAsAMapOnOkAndNothingOnCancel() {
        // Each map entry becomes one row, named and valued by parmname and parmval.
        FormView view = Host.openForm("msbd_customjsonparam", Map.of("jsonparameter", Map.of("a", "1", "b", "2")));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        Set<String> pairs = new HashSet<>();
        rows.forEach(r -> pairs.add(r.getString("parmname") + "=" + r.getString("parmval")));
        assertEquals(Set.of("a=1", "b=2"), pairs);

        // Adds a row whose name "a" repeats an existing one.
        int added = view.getModel().createNewEntryRow("entryentity");
        view.setValue("parmname", "a", added);
        view.setValue("parmval", "3", added);
        // Cancel neither closes the dialog nor returns data here.
        view.click("btncancel");
        assertFalse(view.isClosed());
        assertNull(view.getReturnedData());
        view.click("btnok");
        // Rows are read in order, so the later "a" row (3) overwrites the first (1).
        assertEquals(Map.of("a", "3", "b", "2"), view.getReturnedData());
        assertTrue(view.isClosed());

        // A jsonparameter that is not a map produces no rows.
        assertEquals(0, Host.openForm("msbd_customjsonparam", Map.of("jsonparameter", "a=1"))
                .getModel().getEntryRowCount("entryentity"));
        // Null parameters also give an empty entry.
        assertEquals(0, Host.openForm("msbd_customjsonparam", null).getModel().getEntryRowCount("entryentity"));
    }

    /**
     * Reads one field from every row of the given entry, in row order.
     */
    private static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).toList();
    }

    @Test
    void searchListsTheBaseDataOfEachBillAndTheirLanguageFieldsOnce() {
        // The cloud and app records supply the app and cloud names shown on language rows.
        DynamicObject cloud = save("bos_devportal_bizcloud", "number", "SCM", "name", "Supply chain");
        save("bos_devportal_bizapp", "number", "msbd_test", "name", "Test app", "bizcloud", cloud);
        FormView view = Host.openForm("msbd_searchbdrelation", null);
        // A comma-separated list of bills; the unknown bill in the middle adds no rows.
        view.setValue("billform", "msbd_testbilla,nosuchbill,msbd_testbillb");
        view.click("search");

        // The first three rows are test bill A's base data, in no fixed order.
        assertEquals(Set.of("Test base data", "计量单位", "服务属性"),
                Set.copyOf(column(view, "entryentity", "basedataname").subList(0, 3)));
        List<String> billNames = column(view, "entryentity", "billformname");
        assertEquals(4, billNames.size());
        assertEquals("Test bill A", billNames.get(0));
        // The bill name appears on the first row of bill A's group, and row 1 carries none.
        assertNull(billNames.get(1));
        assertEquals("Test bill B", billNames.get(3));
        assertEquals("Test base data", column(view, "entryentity", "basedataname").get(3));
        // The table name and the route come from the base data's entity.
        assertEquals("t_msbd_testbase", column(view, "entryentity", "tablename").get(3));
        assertEquals("scm", column(view, "entryentity", "dbrount").get(3));

        List<String> tables = column(view, "entryentitylang", "langtablename");
        // Looks up the header and entry language tables by table name, since their row order is
        // not fixed.
        int header = tables.indexOf("t_msbd_testbase_l");
        int entry = tables.indexOf("t_msbd_testbaseentry_l");
        // Both bills use the same base data, but each of its language tables is listed once.
        assertEquals(2, tables.stream().filter(t -> t.startsWith("t_msbd_testbase")).count());
        assertEquals("fname", column(view, "entryentitylang", "langfieldsname").get(header));
        assertEquals("fid", column(view, "entryentitylang", "foreignkey").get(header));
        assertEquals("fdesc", column(view, "entryentitylang", "langfieldsname").get(entry));
        assertEquals("fentryid", column(view, "entryentitylang", "foreignkey").get(entry));
        assertEquals("Description", column(view, "entryentitylang", "remark").get(entry));
        assertEquals("Test app", column(view, "entryentitylang", "app").get(entry));
        assertEquals("Supply chain", column(view, "entryentitylang", "cloud").get(entry));

        // A second search replaces the earlier rows rather than adding to them.
        view.setValue("billform", "msbd_testbillb");
        view.click("search");
        assertEquals(List.of("Test base data"), column(view, "entryentity", "basedataname"));
        // Only the two language tables of bill B's single base data remain.
        assertEquals(2, column(view, "entryentitylang", "basedata").size());
    }
}
