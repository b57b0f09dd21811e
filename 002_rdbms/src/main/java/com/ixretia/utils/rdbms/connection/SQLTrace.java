package com.ixretia.utils.rdbms.connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Debug logging of SQL messages whose importance reaches the configured limit.
 * 
 */

public class SQLTrace {
    private static final Log log = LogFactory.getLog(SQLTrace.class.getName());

    /**
     * Static and shared by all instances; 0 lets every non-negative importance through once debug
     * logging is on.
     */
    protected static long limit = 0;
    
    public static void print(long importance, String message) {
        if (log.isDebugEnabled() && importance >= limit)
            log.debug(message);
    }
    
    /**
     * Instance setter writing the static limit, so any instance changes the threshold for all
     * callers.
     */
    public void setLimit(long limit) {
       SQLTrace.limit=limit;
    }
}
