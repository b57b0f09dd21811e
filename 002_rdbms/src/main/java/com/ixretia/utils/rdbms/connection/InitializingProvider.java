package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection provider which use specific {@link ConnectionInitializer} to 
 * initialize all connections return by it. 
 * 
 */

public class InitializingProvider extends ProviderManager {
    private ConnectionInitializer connectionInitializer;
    
    /**
     * @param connectionInitializer strategy component used to initialize each
     * returned connection
     */
    public InitializingProvider(ConnectionInitializer connectionInitializer) {
        this.connectionInitializer = connectionInitializer;
    }
        
    /**
     * Synchronized on this provider, so initialization of one connection cannot interleave with
     * init of the delegate or another getConnection call.
     */
    public synchronized Connection getConnection() throws SQLException, RdbmsCoreException {
        Connection connection = super.getConnection();
        // The initializer runs on every returned connection; if it throws, the connection obtained
        // from the delegate is closed and not returned to the caller.
        try {
            connectionInitializer.initConnection(connection);
        } catch (SQLException | RdbmsCoreException | RuntimeException e) {
            if (connection != null)
                connection.close();
            throw e;
        }
        return connection;
    }


}
