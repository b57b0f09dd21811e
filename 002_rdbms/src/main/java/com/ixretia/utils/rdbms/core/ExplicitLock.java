package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.SQLException;

/**
 * Explicit table and row locking through SQL; the implementation used can vary by database.
 */
public interface ExplicitLock {

  /**
   * Locks database table in exclusive mode (SQL LOCK TABLE)
   * @param tableName name of the table to lock
   * @throws RdbmsCoreException
   * @throws SQLException
   */
  public void lockTableExclusive(String tableName) throws RdbmsCoreException, SQLException;

  /**
   * Locks selected rows from database table in exclusive mode (SQL SELECT).
   * @param tableName name of the table
   * @param sqlCondition SQL condition selecting the rows to lock
   * @throws SQLException
   * @throws RdbmsCoreException
   */
  public void lockRowExclusive(String tableName, String sqlCondition) throws SQLException, RdbmsCoreException;

  /**
   * Text placed after the WHERE condition of the row-lock query.
   */
  public String getLockRowExclusiveAppendix();

  /**
   * Text placed between the table name and WHERE in the row-lock query.
   */
  public String getLockRowExclusiveFromAppendix();

}
