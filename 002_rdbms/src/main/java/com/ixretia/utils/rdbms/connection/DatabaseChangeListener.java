package com.ixretia.utils.rdbms.connection;

/** 
 * Interface for listeners of change of databases.
 * They are notified when database is changed (or reinitialized).
 * Used to invalidate database-based cache.
 * 
 */

public interface DatabaseChangeListener {
    /** 
     * called to notify database has been changed.
     */
    void databaseChanged();
}
