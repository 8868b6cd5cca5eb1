/*
 * Stand-in for the host platform (kd.bos): every route on one shared H2 in-memory database. When it
 * is first opened it creates the product's tables, as the host has them in place before an upgrade
 * runs: the statements of each classpath root's bos-schema.sql.
 */
package kd.bos.db;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public final class DB {

    private static final String H2_URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";

    private static final String SCHEMA = "bos-schema.sql";

    private static boolean created;

    private DB() {
    }

    /** A new connection to the database at url; the first one creates the schema. */
    public static synchronized Connection open(String url) throws SQLException {
        Connection c = DriverManager.getConnection(url, "sa", "");
        if (!created) {
            created = true;
            try (Statement st = c.createStatement()) {
                Enumeration<URL> schemas = DB.class.getClassLoader().getResources(SCHEMA);
                while (schemas.hasMoreElements()) {
                    try (Scanner sql = new Scanner(schemas.nextElement().openStream(), "UTF-8").useDelimiter(";")) {
                        while (sql.hasNext()) {
                            String statement = sql.next();
                            if (!statement.trim().isEmpty()) {
                                st.execute(statement);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return c;
    }

    /** The rows of a query, each keyed by column label as the database gives it. */
    public static List<Map<String, Object>> query(String route, String sql) {
        return run(c -> {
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
        return run(c -> {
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
    private static <T> T run(Work<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection(H2_URL));
            }
            try (Connection c = open(H2_URL)) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
