/*
 * Unwraps pooled or proxied JDBC objects through a Spring NativeJdbcExtractor held in a static
 * field, and returns them unchanged when none is set.
 */
package com.ixretia.utils.rdbms.connection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.support.nativejdbc.NativeJdbcExtractor;

/**
 * Utilities for working with JDBC Connections.
 * Used for get native connection from wrapper connection.
 *
 * 
 */
public class ConnectionHelper {

    /**
     * Shared by all callers; only the one-argument constructor sets it.
     */
    private static NativeJdbcExtractor nativeJdbcExtractor;

    public static Connection getNativeConnection(Connection conn) throws SQLException {
        if (nativeJdbcExtractor != null)
            return nativeJdbcExtractor.getNativeConnection(conn);
        return conn;
    }


    public static ResultSet getNativeResultSet(ResultSet rs) throws SQLException {
        if (nativeJdbcExtractor != null)
            return nativeJdbcExtractor.getNativeResultSet(rs);   
        return rs;
    }

    public ConnectionHelper(NativeJdbcExtractor nativeJdbcExtractor) {
        // Writes the static field, so the last such call wins for every caller; passing null
        // restores pass-through.
        ConnectionHelper.nativeJdbcExtractor = nativeJdbcExtractor;
    }

    public ConnectionHelper() {
    }


}
