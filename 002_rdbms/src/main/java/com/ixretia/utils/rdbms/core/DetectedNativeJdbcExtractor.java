package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.support.nativejdbc.NativeJdbcExtractor;

/**
 * Implementation of NativeJdbcExtractor that tries to detect server vendor.
 * In doing so, it uses one of bundles provided by the Spring framework.
 */
public class DetectedNativeJdbcExtractor implements NativeJdbcExtractor {

  /**
   * Log channel for the class.
   */
  private static final Log log = LogFactory.getLog(DetectedNativeJdbcExtractor.class.getName());

  /**
   * Default list of bundle class names.
   */
  public static final String[] DEFAULT_DELEGATES = {
    "org.springframework.jdbc.support.nativejdbc.JBossNativeJdbcExtractor",
    "org.springframework.jdbc.support.nativejdbc.WebLogicNativeJdbcExtractor",
    "org.springframework.jdbc.support.nativejdbc.WebSphereNativeJdbcExtractor"
  };

  /**
   * <code>NativeJdbcExtractor</code> used to implement all the methods
   * defined in interface <code>NativeJdbcExtractor</code>.
   */
  protected NativeJdbcExtractor delegate = null;

  /**
   * Class names of delegates to try.
   */
  protected List delegateCandidates = null;

  /**
   * Sets list of bundle class names used for instantiation of the delegate
   * <code>NativeJdbcExtractor</code>.
   * @param delegateClasses list of bundle class names
   */
  public void setDelegateCandidates(List delegateClasses) {
    this.delegateCandidates = delegateClasses;
  }

  /**
   * Detect the server vendor by using the first candidate that can be instantiated.
   */
  public void init() {
    // A null list means the defaults: the JBoss, WebLogic and WebSphere extractors, tried in that
    // order.
    if (delegateCandidates == null) {
      delegateCandidates = Arrays.asList(DEFAULT_DELEGATES);
    }

    // Order matters: the first class that loads, instantiates and implements NativeJdbcExtractor
    // wins. Entries that are not Strings are skipped.
    for (Iterator iterator = delegateCandidates.iterator(); iterator.hasNext(); ) {
      Object candidate = iterator.next();
      if (candidate instanceof String) {
        delegate = getCandidateForClass((String)candidate);
      }
      // A failed candidate leaves delegate null, so the loop goes on to the next one.
      if (delegate != null) {
        break;
      }
    }

    // This is also reached with an empty list.
    if (delegate == null) {
      throw new IllegalStateException(RdbmsCoreBundle.getString("ERROR_12081_Database_InitFailsDetectedNativeJdbcExtractor"));
    }
  }

  /**
   * Instantiate a <code>NativeJdbcExtractor</code> in case its assumed valid.
   * @param className name of class to instantiate
   * @return instantiated bundle or <code>null</code> upon a failure
   */
  protected NativeJdbcExtractor getCandidateForClass(String className) {
    // Any failure, such as a missing class or no public no-argument constructor, is logged at
    // debug level and gives null, so detection moves on to the next name.
    try {
      Class clazz = Class.forName(className);
      Object instance = clazz.newInstance();

      // A class that loads but is not an extractor is rejected the same way.
      if (!(instance instanceof NativeJdbcExtractor)) {
        return null;
      }

      return (NativeJdbcExtractor)instance;
    } catch (Exception e) {
      log.debug("Unable to instantiate candidate " + className, e);
    }
    return null;
  }

  /**
   * All methods below pass straight to delegate, so init must have completed successfully before
   * any of them is called.
   */
  public boolean isNativeConnectionNecessaryForNativeStatements() {
    return delegate.isNativeConnectionNecessaryForNativeStatements();
  }

  public boolean isNativeConnectionNecessaryForNativePreparedStatements() {
    return delegate.isNativeConnectionNecessaryForNativePreparedStatements();
  }

  public boolean isNativeConnectionNecessaryForNativeCallableStatements() {
    return delegate.isNativeConnectionNecessaryForNativeCallableStatements();
  }

  public Connection getNativeConnection(Connection connection) throws SQLException {
    return delegate.getNativeConnection(connection);
  }

  public Connection getNativeConnectionFromStatement(Statement statement) throws SQLException {
    return delegate.getNativeConnectionFromStatement(statement);
  }

  public Statement getNativeStatement(Statement statement) throws SQLException {
    return delegate.getNativeStatement(statement);
  }

  public PreparedStatement getNativePreparedStatement(PreparedStatement preparedStatement)
      throws SQLException {

    return delegate.getNativePreparedStatement(preparedStatement);
  }

  public CallableStatement getNativeCallableStatement(CallableStatement callableStatement)
      throws SQLException {

    return delegate.getNativeCallableStatement(callableStatement);
  }

  public ResultSet getNativeResultSet(ResultSet resultSet) throws SQLException {
    return delegate.getNativeResultSet(resultSet);
  }
}
