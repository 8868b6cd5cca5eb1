/* Stand-in for the host platform (kd.bos): JDBC over each route, by default one shared H2 in-memory database. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public final class DB {

    private static final String DEFAULT_URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";

    private DB() {
    }

    /** The URL of a route (taxc, sys, ...): system property db.url.<route>, else the shared default. */
    public static String getUrl(String route) {
        return System.getProperty("db.url." + route, DEFAULT_URL);
    }

    /** A new connection to the database at url. */
    public static Connection open(String url) throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    /** The rows of a query, each keyed by column label as the database gives it. */
    public static List<Map<String, Object>> query(String route, String sql) {
        return run(route, c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    /** Runs sql once for each parameter array. */
    public static int[] executeBatch(String route, String sql, List<Object[]> params) {
        return run(route, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] values : params) {
                    for (int i = 0; i < values.length; i++) {
                        ps.setObject(i + 1, values[i]);
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    // On the connection of the transaction open on this thread, else autocommit on a fresh one.
    private static <T> T run(String route, Work<T> work) {
        String url = getUrl(route);
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection(url));
            }
            try (Connection c = open(url)) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
