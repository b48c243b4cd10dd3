/*
 * Unit checks for the small helpers in CommonUtils, PropertyChangeHelper and StatusEnum. These
 * cover value comparison, emptiness, list partition, a digest, a page-cache stop flag and status
 * names.
 */
package kd.mpscmm.msbd.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.host.PageCache;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.PropertyChangeHelper;

class CommonUtilsTest extends HostTest {

    @Test
    void realChangeComparesNumbersByValueAndObjectsByKey() {
        // BigDecimals compare by value, so 1.0 and 1.00 do not count as a change.
        assertFalse(CommonUtils.isRealChanged(new ChangeData(0, new BigDecimal("1.0"), new BigDecimal("1.00"))));
        // A String on the new side is parsed as a number and then compared.
        assertTrue(CommonUtils.isRealChanged(new BigDecimal("1"), "2"));
        // A String that is not a number throws instead of counting as a change.
        assertThrows(NumberFormatException.class, () -> CommonUtils.isRealChanged(BigDecimal.ONE, "x"));
        assertFalse(CommonUtils.isRealChanged(BigDecimal.ONE, 2));
        // A null old value against a non-null new one is a change.
        assertTrue(CommonUtils.isRealChanged(null, "a"));
        // A null ChangeData is treated as no change.
        assertFalse(CommonUtils.isRealChanged((ChangeData) null));
        assertTrue(CommonUtils.isRealChanged(new OrmLocaleValue(null), new OrmLocaleValue(null)));
        // Base data objects compare by key, and the unsaved one differs from the saved one.
        assertTrue(CommonUtils.isRealChanged(save("bd_material", "number", "A"), create("bd_material")));
    }

    @Test
    void nullnessPartitionAndDigest() {
        assertTrue(CommonUtils.isNull(""));
        // Whitespace is not trimmed, so " " is not empty.
        assertFalse(CommonUtils.isNull(" "));
        assertTrue(CommonUtils.isNull(new Object[0]));
        // Only Object arrays count as empty; a primitive int array does not.
        assertFalse(CommonUtils.isNull(new int[0]));
        assertTrue(CommonUtils.isNull(Map.of()));
        // Ten items in chunks of 3 leave a last chunk holding just the remainder.
        assertEquals(List.of(List.of(0, 1, 2), List.of(3, 4, 5), List.of(6, 7, 8), List.of(9)),
                CommonUtils.partition(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), 3));
        // The Base64 SHA-256 digest of "abc" is compared against a fixed string.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", CommonUtils.getSHA256Base64Str("abc"));
    }

    @Test
    void propertyChangeStopAndRelease() {
        PageCache cache = new PageCache();
        assertFalse(PropertyChangeHelper.isStopPropertyChange(cache));
        // The stop flag lives in the given page cache, so a different cache would not see it.
        PropertyChangeHelper.stopPropertyChange(cache);
        assertTrue(PropertyChangeHelper.isStopPropertyChange(cache));
        PropertyChangeHelper.releasePropertyChange(cache);
        assertFalse(PropertyChangeHelper.isStopPropertyChange(cache));
    }

    @Test
    void statusNamesByCode() {
        // Codes map to display names, and an unknown code gives null.
        assertEquals("已审核", StatusEnum.getName("C"));
        assertNull(StatusEnum.getName("X"));
    }
}
