package com.ixretia.utils.rdbms.connection.db2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of isAlive test for DB2 database.
 */
public class IsAlive implements com.ixretia.utils.rdbms.connection.IsAlive {

    /**
     * Logging channel.
     */
    private static final Log log = LogFactory.getLog(IsAlive.class.getName());

    /**
     * Implementation of isAlive() test. It tries execute simple select statement.
     * @param conn connection used for querying the database
     * @return <code>TRUE</code> when connection is alive, <code>FALSE</code> otherwise
     */
    public boolean isAlive(Connection conn) {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // The condition matches no rows, yet the query still needs a working session and the
            // catalog view, which makes it a cheap round trip.
            stmt.executeQuery("SELECT schemaname FROM syscat.schemata WHERE 1=2");
        } catch (Exception e) {
            log.warn("", e);
            return false;
        } finally {
            // A failed close is only logged and does not change the result.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.warn("", e);
                }
            }
        }
        return true;
    }
}
