/*
 * Prepares an Oracle connection by first running the default initialization and then changing two
 * session settings, comparison semantics and index cost, before committing.
 */
package com.ixretia.utils.rdbms.connection.oracle;

import com.ixretia.utils.rdbms.RdbmsCoreException;
import com.ixretia.utils.rdbms.connection.ConnectionInitializerDefault;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Initialize oracle specific connection parameters.
 */
public class ConnectionInitializer extends ConnectionInitializerDefault {

    private static final Log log = LogFactory.getLog(ConnectionInitializer.class.getName());

    public void initConnection(Connection connection) throws SQLException, RdbmsCoreException {
        // Exceptions from the base initialization propagate, unlike failures of the session
        // statements below.
        super.initConnection(connection);

        // Session settings: ANSI comparison semantics and cheap index access.
        // Failures are only logged.
        final String setNLS_COMP = "ALTER SESSION SET NLS_COMP = ANSI";
        final String setOPTIMIZER_INDEX_COST_ADJ = "ALTER SESSION SET OPTIMIZER_INDEX_COST_ADJ = 1";

        Statement stmt = null;
        try {
            log.debug("setNLS_COMP = '" + setNLS_COMP + '\'');
            stmt = connection.createStatement();
            // Both statements share one try block, so if this one fails the second is skipped and
            // no commit happens.
            stmt.executeUpdate(setNLS_COMP);
            stmt.executeUpdate(setOPTIMIZER_INDEX_COST_ADJ);
            connection.commit();
        }
        catch (Exception e) {
            log.debug("prepareConnection: ", e);
        }
        finally {
            // The statement is closed whether or not the settings succeeded, and a failed close is
            // only logged as a warning.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException e) {
                log.warn("", e);
            }
        }
    }
}
