/*
 * Base class for tests that run against the host. It resets all shared host state before each
 * test. It also offers short builders for decimals, objects, entry rows and multi-select values.
 * Objects made with create stay unsaved, while save stores them through the save service.
 */
package kd.mpscmm.msbd;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Each test starts from an empty host: no stored data, a fresh request context, no parameters.
 */
public abstract class HostTest {

    @BeforeEach
    void resetHost() {
        // Stored objects, the request context, parameters, tracker data and the database are all
        // static host state; each is cleared here, otherwise a test would see the previous test's
        // data.
        DataStore.get().clear();
        RequestContext.set(new RequestContext());
        SystemParamServiceHelper.clear();
        BFTrackerServiceHelper.clear();
        DB.reset();
    }

    /** A decimal from its text; null stays null. */
    protected static BigDecimal d(String value) {
        // Keeps a missing value missing, so tests can tell an unset field from zero.
        return value == null ? null : new BigDecimal(value);
    }

    /** A new object of the entity with the given field values (name, value, ...), not saved. */
    protected static DynamicObject create(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Values alternate field name and value; an odd count runs past the array end.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** Creates and saves; the saved object (with its id) is returned. */
    protected static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = create(entity, values);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Adds an entry row with the given values. */
    protected static DynamicObject row(DynamicObject owner, String entry, Object... values) {
        DynamicObject row = owner.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** Adds base data objects to a multi-select field. */
    protected static void select(DynamicObject owner, String field, DynamicObject... refs) {
        // The field must hold a DynamicObjectCollection; each ref is added through MulBasedataProp
        // in the given order.
        for (DynamicObject ref : refs) {
            MulBasedataProp.addItem((DynamicObjectCollection) owner.get(field), ref);
        }
    }
}
