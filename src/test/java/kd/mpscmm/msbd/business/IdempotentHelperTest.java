/*
 * Checks IdempotentHelper's guard: idempotentByUniqueKey returns true while a key may still run
 * and false after idempotentOp_success has recorded it. Records are kept apart by tenant, set on
 * RequestContext before each call, and by the first argument. An empty or null key is never
 * blocked.
 */
package kd.mpscmm.msbd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.helper.IdempotentHelper;

class IdempotentHelperTest extends HostTest {

    @Test
    void aKeyRunsUntilItsSuccessIsRecordedThenIsBlocked() {
        RequestContext.get().setTenantId("t-run");
        assertTrue(IdempotentHelper.idempotentByUniqueKey("po", "bill-1"));
        IdempotentHelper.idempotentOp_success("po", "bill-1");
        assertFalse(IdempotentHelper.idempotentByUniqueKey("po", "bill-1"));
        // The message is the first argument and the key joined by an underscore, followed by fixed
        // text.
        assertEquals("po_bill-1_return due to idempotent access", IdempotentHelper.getIdempotentMsg("po", "bill-1"));
    }

    @Test
    void blocksOnlyWithinTheSameTenantAndRegionAndNeverForAnEmptyKey() {
        RequestContext.get().setTenantId("t-a");
        IdempotentHelper.idempotentOp_success("po", "bill-2");
        IdempotentHelper.idempotentOp_success("po", "");
        // The same key under "so" runs, because only the "po" record exists.
        assertTrue(IdempotentHelper.idempotentByUniqueKey("so", "bill-2"));
        assertTrue(IdempotentHelper.idempotentByUniqueKey("po", ""));
        assertTrue(IdempotentHelper.idempotentByUniqueKey("po", null));
        // After switching tenant, the "po"/"bill-2" record made under t-a no longer blocks.
        RequestContext.get().setTenantId("t-b");
        assertTrue(IdempotentHelper.idempotentByUniqueKey("po", "bill-2"));
    }
}
