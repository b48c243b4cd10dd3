/*
 * Passes SQL execution and queries straight to the platform's DB class with the same arguments,
 * and returns its result unchanged.
 */
package kd.mpscmm.msbd.common.utils;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * <p>数据库操作工具类，委托DB执行</p>
 */
public class DbUtil {

    public static boolean execute(final DBRoute dbRoute, final String sql, final Object[] params) {
        return DB.execute(dbRoute, sql, params);
    }

    public static boolean execute(final DBRoute dbRoute, final String sql) {
        return DB.execute(dbRoute, sql);
    }

    public static DataSet queryDataSet(final String algoKey, final DBRoute dbRoute, final String sql) {
        return DB.queryDataSet(algoKey, dbRoute, sql);
    }

}
