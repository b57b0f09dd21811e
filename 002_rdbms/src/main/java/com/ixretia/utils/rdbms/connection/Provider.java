package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Configuration interface for {@link ConnectionPool}.
 * JDBC driver configure by this object.
 * 
 */
public interface Provider {

    /** 
     * gets JDBC connection.
     */
    Connection getConnection() throws SQLException, RdbmsCoreException;
    
}
