/*
 * Runs CurrencyExchangeRateUpgradeServiceImpl through Host.runUpgrade against tables seeded in the
 * scm and sys routes, then reads t_msbd_dbparam back as key=value strings sorted by key. When
 * t_bd_accountingsys_base has no rows, currency_exchange_rate_upper is set to false, or inserted
 * as false if absent. When that table has rows, the key is left alone. A dropped parameter table
 * doesn't make the run throw.
 */
package kd.mpscmm.msbd.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.upgrade.CurrencyExchangeRateUpgradeServiceImpl;

class CurrencyExchangeRateUpgradeTest extends HostTest {
    private static final DBRoute SCM = new DBRoute("scm");

    private static List<String> params() {
        return DB.query(SCM, "SELECT fkey, fvalue FROM t_msbd_dbparam ORDER BY fkey", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString("fkey") + "=" + rs.getString("fvalue"));
            }
            return rows;
        });
    }

    private static void run() {
        // The upgrade must hand back a result even when its work fails.
        assertNotNull(Host.runUpgrade(CurrencyExchangeRateUpgradeServiceImpl.class.getName()));
    }

    @Test
    void withoutAccountingSystemsTheParameterBecomesFalse() {
        DB.execute(SCM, "INSERT INTO t_msbd_dbparam VALUES (?, ?, ?)", new Object[] {1L, "currency_exchange_rate_upper", "true"});
        DB.execute(SCM, "INSERT INTO t_msbd_dbparam VALUES (?, ?, ?)", new Object[] {2L, "other", "true"});
        run();
        // Only the currency key changes; other stays true.
        assertEquals(List.of("currency_exchange_rate_upper=false", "other=true"), params());
    }

    @Test
    void aMissingParameterIsInsertedWithANewId() {
        run();
        assertEquals(List.of("currency_exchange_rate_upper=false"), params());
        // Reads the first fid, or 0 when the table is empty, so a missing row also fails the
        // check.
        long id = DB.query(SCM, "SELECT fid FROM t_msbd_dbparam", rs -> rs.next() ? rs.getLong("fid") : 0L);
        assertEquals(true, id > 0);
    }

    @Test
    void withAccountingSystemsNothingChanges() {
        DB.execute(new DBRoute("sys"), "INSERT INTO t_bd_accountingsys_base VALUES (?, ?)", new Object[] {1L, "AS1"});
        DB.execute(SCM, "INSERT INTO t_msbd_dbparam VALUES (?, ?, ?)", new Object[] {1L, "currency_exchange_rate_upper", "true"});
        run();
        assertEquals(List.of("currency_exchange_rate_upper=true"), params());
    }

    @Test
    void aFailureIsOnlyLogged() {
        DB.execute(SCM, "DROP TABLE t_msbd_dbparam");
        run();
    }
}
