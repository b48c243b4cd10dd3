// Stand-in for the host platform: transactions on the calling thread, one connection per route.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TX {
    private static final ThreadLocal<Map<String, Connection>> OPEN = new ThreadLocal<>();

    public static TXHandle required(String name) {
        if (OPEN.get() == null) {
            OPEN.set(new HashMap<>());
        }
        return new TXHandle();
    }

    /** The transaction's connection to the route, opened on first use; null outside a transaction. */
    public static Connection connection(String routeKey) throws SQLException {
        Map<String, Connection> open = OPEN.get();
        if (open == null) {
            return null;
        }
        Connection con = open.get(routeKey);
        if (con == null) {
            OPEN.remove();
            con = DB.connect(new DBRoute(routeKey));
            con.setAutoCommit(false);
            OPEN.set(open);
            open.put(routeKey, con);
        }
        return con;
    }

    public static boolean owns(Connection con) {
        return OPEN.get() != null && OPEN.get().containsValue(con);
    }

    static void end(TXHandle handle) {
        Map<String, Connection> open = OPEN.get();
        OPEN.remove();
        if (open == null) {
            return;
        }
        for (Connection con : open.values()) {
            try {
                if (handle.isRollback()) {
                    con.rollback();
                } else {
                    con.commit();
                }
                con.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
