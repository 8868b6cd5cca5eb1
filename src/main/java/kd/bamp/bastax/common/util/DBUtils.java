package kd.bamp.bastax.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

/**
 * @description 数据库操作工具类: SQL on a route (dbKey) through the host's DB, inside the caller's
 * transaction when one is open.
 */
public final class DBUtils {

    private DBUtils() {
    }

    /**
     * The rows of a query, each keyed by column label as the database gives it (upper case for
     * unquoted names).
     */
    public static List<Map<String, Object>> query(String dbKey, String sql) {
        return DB.query(dbKey, sql);
    }

    /**
     * Runs sql once for each parameter array.
     */
    public static void executeBatch(String dbKey, String sql, List<Object[]> params) {
        DB.executeBatch(dbKey, sql, params);
    }
}
