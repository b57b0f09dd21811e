/*
 * Applies a configured transaction isolation level and autocommit mode to a new connection,
 * reading both from the DatabaseStaticConfig singleton on every call.
 */
package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreException;
import com.ixretia.utils.rdbms.config.DatabaseStaticConfig;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionInitializerDefault implements ConnectionInitializer {
    private static final Log log = LogFactory.getLog(ConnectionInitializerDefault.class.getName());

    public void initConnection(Connection connection) throws SQLException, RdbmsCoreException {
        DatabaseStaticConfig.ConnectionInitializer connectionInitializer =
                DatabaseStaticConfig.getInstance().getConnectionInitializer();

        // With no initializer configured, the connection is left as the driver created it; each
        // setting is applied only when it is non-null.
        if (connectionInitializer != null) {
            Integer isolationLevel = connectionInitializer.getIsolationLevel();
            if (isolationLevel != null) {
                DatabaseMetaData metaData = connection.getMetaData();
                // The level is applied only when the driver metadata reports support for it;
                // otherwise it is skipped with a debug message rather than failing.
                if (metaData.supportsTransactionIsolationLevel(isolationLevel.intValue())) {
                    connection.setTransactionIsolation(isolationLevel.intValue());
                } else {
                    log.debug("setConnectionProperties: Connection doesn't support given transaction isolation level!");
                }
            }

            Boolean autocommit = connectionInitializer.getAutocommit();
            if (autocommit != null) {
                connection.setAutoCommit(autocommit.booleanValue());                
            }
        }
    }
}
