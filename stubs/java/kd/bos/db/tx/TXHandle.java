/* Stand-in for the host platform (kd.bos): an open transaction, one connection per database URL. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
    }

    /** The connection of this transaction to the database at url, opened on first use. */
    public Connection getConnection(String url) throws SQLException {
        Connection c = connections.get(url);
        if (c == null) {
            c = DB.open(url);
            c.setAutoCommit(false);
            connections.put(url, c);
        }
        return c;
    }

    /** Commits, or rolls back after markRollback(), then gives the thread back its outer transaction. */
    @Override
    public void close() {
        TX.restore(outer);
        try {
            for (Connection c : connections.values()) {
                try {
                    if (rollback) {
                        c.rollback();
                    } else {
                        c.commit();
                    }
                } finally {
                    c.close();
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            connections.clear();
        }
    }
}
