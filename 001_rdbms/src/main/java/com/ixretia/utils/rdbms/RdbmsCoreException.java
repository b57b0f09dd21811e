/*
 * Checked exception for the rdbms utilities, carrying a message and, optionally, the cause.
 */
package com.ixretia.utils.rdbms;

public class RdbmsCoreException extends Exception {

  public RdbmsCoreException(String message) {
    super(message);
  }

  public RdbmsCoreException(String message, Throwable reason) {
    super(message, reason);
  }

}
