// Stand-in for the host platform: SQL on H2 (MSSQLServer mode), one in-memory database per route,
// created on first use from the host's (host/db/) and the project's db/<route>.sql resources.
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public class DB {
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    /** A connection to the route's database: the open transaction's, or a new one. */
    public static Connection connect(DBRoute route) throws SQLException {
        String key = route.getRouteKey().toLowerCase();
        Connection tx = TX.connection(key);
        if (tx != null) {
            return tx;
        }
        Connection con = DriverManager.getConnection("jdbc:h2:mem:" + key + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        if (READY.add(key)) {
            try (Statement st = con.createStatement()) {
                List<URL> urls = Collections.list(DB.class.getClassLoader().getResources("host/db/" + key + ".sql"));
                urls.addAll(Collections.list(DB.class.getClassLoader().getResources("db/" + key + ".sql")));
                for (URL url : urls) {
                    try (InputStream in = url.openStream()) {
                        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!sql.isBlank()) {
                                st.execute(sql);
                            }
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
        return con;
    }

    /** Drops every route's database; the next use creates it again from its scripts. */
    public static void reset() {
        for (String key : READY) {
            execute(new DBRoute(key), "DROP ALL OBJECTS");
        }
        READY.clear();
    }

    /** Work on a connection of the route; a connection outside a transaction is closed after it. */
    @FunctionalInterface
    private interface Work<T> {
        T run(Connection con) throws Exception;
    }

    private static <T> T withConnection(DBRoute route, Work<T> work) {
        Connection con = null;
        try {
            con = connect(route);
            return work.run(con);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                if (con != null && !TX.owns(con)) {
                    con.close();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(route, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(route, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(route, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return new DataSet(rows);
        });
    }

    /**
     * Every id here comes from one counter in this process. The counter starts after 1,000,000 and
     * ignores the table argument, so the ids start over on each run. The platform's ids, by
     * contrast, have to stay unique against ids already stored.
     */
    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static String genStringId(String table) {
        return Long.toString(IDS.incrementAndGet(), 36).toUpperCase();
    }
}
