/*
 * Locks tables and rows with generic SQL, run on the connection returned by getConnection.
 */
package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.Handler;
import com.ixretia.utils.rdbms.RdbmsCoreException;
import com.ixretia.utils.rdbms.connection.ConnectionMonitor;

import java.sql.SQLException;
import java.sql.Statement;

public class ExplicitLockDefault extends Handler implements ExplicitLock {

  public void lockTableExclusive(String tableName) throws RdbmsCoreException, SQLException {
    // The table name is concatenated without quoting.
    String sql = "LOCK TABLE " + tableName + " IN EXCLUSIVE MODE";

    ConnectionMonitor conn = getConnection();
    conn.executeUpdate(sql);
  }

  public void lockRowExclusive(String tableName, String sqlCondition) throws SQLException, RdbmsCoreException {

    // With table "t" and condition "id=1" this builds "SELECT 0 FROM t  WHERE id=1 FOR UPDATE".
    // The double space comes from the empty from-appendix.
    String sql = "SELECT 0 FROM "
            + tableName
            + " "
            + getLockRowExclusiveFromAppendix()
            + " WHERE "
            + sqlCondition
            + ' '
            + getLockRowExclusiveAppendix();

    Statement stmt = null;
    try {
      ConnectionMonitor conn = getConnection();
      stmt = conn.createStatement();
      conn.executeQuery(stmt, sql);
    } finally {
      // Closes the statement even when the query throws.
      close(stmt);
    }
  }

  /**
   * The row-lock query calls these two getters instead of using literals, so a subclass can change
   * its clauses by overriding them.
   */
  public String getLockRowExclusiveAppendix() {
    return "FOR UPDATE";
  }

  public String getLockRowExclusiveFromAppendix() {
    return "";
  }

}
