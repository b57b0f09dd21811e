/*
 * Forwards every lock call to one ExplicitLock chosen in init, either the database-dependent
 * instance from HandlerFactory or, when none exists, ExplicitLockDefault. init must run before any
 * lock method, since until then the delegate is null.
 */
package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.Handler;
import com.ixretia.utils.rdbms.HandlerFactory;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.SQLException;

public class ExplicitLockManager extends Handler implements ExplicitLock {

  /**
   * Delegate to be used
   */
  private ExplicitLock explicitLock = null;

  public synchronized void init() throws RdbmsCoreException {
    // A null result means there is no database-specific implementation, which selects the fallback
    // on the next line.
    explicitLock = (ExplicitLock) HandlerFactory.getDatabaseDependentInstance(ExplicitLock.class.getName());
    if (explicitLock == null) {
      explicitLock = (ExplicitLock) HandlerFactory.getInstance(ExplicitLockDefault.class.getName());
    }
  }

  public void lockTableExclusive(String tableName) throws RdbmsCoreException, SQLException {
    // Arguments and exceptions pass through unchanged.
    explicitLock.lockTableExclusive(tableName);
  }

  public void lockRowExclusive(String tableName, String sqlCondition) throws SQLException, RdbmsCoreException {
    explicitLock.lockRowExclusive(tableName, sqlCondition);
  }

  public String getLockRowExclusiveAppendix() {
    return explicitLock.getLockRowExclusiveAppendix();
  }

  public String getLockRowExclusiveFromAppendix() {
    return explicitLock.getLockRowExclusiveFromAppendix();
  }

}
