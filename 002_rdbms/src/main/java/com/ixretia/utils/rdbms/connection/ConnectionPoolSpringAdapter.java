/*
 * Implements ConnectionPool over a DataSource through Spring's DataSourceUtils, so connections
 * take part in Spring-managed transactions. Each connection obtained is passed to an optional
 * ConnectionInitializer; if that fails, the connection is handed back and the error rethrown. The
 * initialized flag only gates getConnection: reinit sets it and destroy clears it, and neither
 * creates nor closes connections.
 */
package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class ConnectionPoolSpringAdapter implements ConnectionPool {

    private ConnectionInitializer connectionInitializer = null;
    private DataSource dataSource;

    private boolean initialized = false;

    private static Log log = LogFactory.getLog(ConnectionPoolSpringAdapter.class.getName());

    public void init(DataSource dataSource, ConnectionInitializer connectionInitializer) throws RdbmsCoreException {
        this.dataSource = dataSource;
        this.connectionInitializer = connectionInitializer;

        reinit();
    }

    public Connection getConnection() throws SQLException, RdbmsCoreException {

        // Only the flag check is locked; the connection itself is fetched outside the lock.
        synchronized (this) {
            if (!initialized)
                throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12022_NotInitialized"));
        }

        Connection conn = DataSourceUtils.getConnection(dataSource);

        try {
            // Initializer calls run under the instance lock, one at a time.
            synchronized (this) {
                initConnection(conn);
            }
        } catch (SQLException | RdbmsCoreException | RuntimeException e) {
            // Releasing on failure stops a half-initialized connection from leaking, and the
            // original exception is rethrown with its type unchanged.
            releaseConnection(conn);
            throw e;
        }
        return conn;
    }

    private void initConnection(Connection conn) throws SQLException, RdbmsCoreException {
        if (connectionInitializer != null)
            connectionInitializer.initConnection(conn);
    }

    /**
     * Gives the connection back through Spring: one bound to a Spring transaction stays open for
     * it, any other is closed.
     */
    public synchronized void releaseConnection(Connection conn) {
        DataSourceUtils.releaseConnection(conn, dataSource);
    }

    public synchronized void reinit() throws RdbmsCoreException {
        initialized = true;
    }

    public synchronized void destroy() {
        initialized = false;
    }
}
