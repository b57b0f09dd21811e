package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection pool.
 *
 *
 */
public interface ConnectionPool {

    /**
     * Obtain connection from the pool.
     * @return Return the Connection
     * @throws java.sql.SQLException
     * @throws RdbmsCoreException
     */
    Connection getConnection() throws SQLException, RdbmsCoreException;

    /**
     * Release connection back into the pool.
     * @param conn
     */
    void releaseConnection(Connection conn);

    /**
     * Reinitialize Connection Pool.
     * @throws RdbmsCoreException
     */
    void reinit() throws RdbmsCoreException;

    /**
     * Method for finnal connection pool destruction.
     */
    void destroy();
}
