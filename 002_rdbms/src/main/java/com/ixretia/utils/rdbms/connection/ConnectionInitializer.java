package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Lets the pool apply driver-specific settings, such as isolation level, to each new connection
 * before use.
 */
public interface ConnectionInitializer {

    /**
     * Is called each time a connection is needed at first, connection pool creates it.
     * Usefull for initializating driver specific properties, e.g. transaction isolation level.
     *
     * @param connection connection to initialize.
     * @throws java.sql.SQLException
     * @throws com.ixretia.utils.rdbms.RdbmsCoreException
     */
    public void initConnection(Connection connection) throws SQLException, RdbmsCoreException;

}
