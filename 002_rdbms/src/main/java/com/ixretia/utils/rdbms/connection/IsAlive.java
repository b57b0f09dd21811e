package com.ixretia.utils.rdbms.connection;

import java.sql.Connection;

/** 
 * Determines whether connection is valid or not.
 * During obtaining of connection from the connection pool (TransactionManager) the 
 * {@link IsAlive} implementation verify connection. If it is not valid then the pool
 * is reinitialized and another connection is obtained.
 * 
 */
public interface IsAlive {
    /** 
     * returns true if connection is valid otherwise returns false
     */
    boolean isAlive(Connection conn);
    
}
