package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * The sole purpose of this class is to monitor access to database through
 * JDBC Connection. It covers several aspects of JDBC API: statements created
 * through it are registered, so that it can be checked whether all of them
 * were properly closed.
 *
 *
 */
public class ConnectionMonitor {
    private Connection conn;
    private TransactionManager tm;
    private CheckStatements cs;

    private static final Log log = LogFactory.getLog(ConnectionMonitor.class.getName());

    /**
     * Sole public constructor
     * @param conn the connection ot be monitored
     * @param tm the transaction manager which control
     */
    public ConnectionMonitor(Connection conn, TransactionManager tm) {
        this.conn = conn;
        this.tm = tm;
        // Each monitor tracks only the statements created through it.
        cs = new CheckStatements();
    }

    /**
     * Creates Statement
     * @return
     * @throws SQLException
     * @throws com.ixretia.utils.rdbms.RdbmsCoreException
     */
    public Statement createStatement() throws SQLException, RdbmsCoreException {
        check();
        Statement stmt = conn.createStatement();
        // Every statement made here must be released through close(Statement), or
        // checkUnclosedStatements will report it.
        cs.addStatement(stmt);
        return stmt;
    }

    /**
     * Creates a scrollable read-only Result Set.
     * 
     * @return a new scrollable read-only Result Set Object
     * @throws SQLException
     * @throws RdbmsCoreException
     */
    public Statement createScrollableStatement() throws SQLException, RdbmsCoreException {
        check();
        Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        cs.addStatement(stmt);
        return stmt;
    }

    /**
     * Prepares Statement
     * @param sql
     * @return
     * @throws SQLException
     * @throws com.ixretia.utils.rdbms.RdbmsCoreException
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException, RdbmsCoreException {
        check();
        log.debug("prepareStatement(" + sql + ")");
        PreparedStatement stmt = conn.prepareStatement(sql);
        cs.addStatement(stmt);
        return stmt;
    }

    /**
     * Creates a scrollable read-only Result Set.
     *
     * @param sql
     * @return a new scrollable read-only Result Set Object
     * @throws SQLException
     * @throws RdbmsCoreException
     */
    public PreparedStatement prepareScrollableStatement(String sql) throws SQLException, RdbmsCoreException {
        check();
        log.debug("prepareStatement(" + sql + ")");
        PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        cs.addStatement(stmt);
        return stmt;
    }

    /**
     * Checks statements
     * @throws com.ixretia.utils.rdbms.RdbmsCoreException
     */
    protected void checkUnclosedStatements() throws RdbmsCoreException {
        cs.checkUnclosedStatements();
    }

    /**
     * Invalidate connection
     */
    protected void invalidateConnection() {
        // After this, every operation that calls check fails.
        conn = null;
    }

    /**
     * Checks if is connection open
     * @throws com.ixretia.utils.rdbms.RdbmsCoreException
     */
    protected void check() throws RdbmsCoreException {
        if (conn == null) {
            // Transaction debug info, when the thread has a transaction, is printed before failing,
            // to show what state the caller was in.
            TransactionInfo info = tm.packTransactionInfo();
            if (info != null)
                info.printDebugInfo("ERROR", true);
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12031_NoTransaction"));
        }
    }

    /**
     * Close statement
     * @param stmt
     * @throws SQLException
     * @throws com.ixretia.utils.rdbms.RdbmsCoreException
     */
    public void close(Statement stmt) throws SQLException, RdbmsCoreException {
        check();
        log.debug("Close ... Statement");
        // Removed from the register before closing, so the entry goes even if stmt.close throws.
        cs.removeStatement(stmt);
        stmt.close();
    }

    /**
     * Get the underlied connection
     * @return
     */
    public Connection getUnderliedConnection() {
        return conn;
    }

    /**
     * Executes update on database
     * @param stmt
     * @return
     * @throws SQLException
     * @throws com.ixretia.utils.rdbms.RdbmsCoreException
     */
    public int executeUpdate(PreparedStatement stmt) throws SQLException, RdbmsCoreException {
        check();
        try {
            long t1 = System.currentTimeMillis();
            // Time is in milliseconds and is passed to SQLTrace with the message.
            int result = stmt.executeUpdate();
            long t2 = System.currentTimeMillis();
            debug(t2 - t1, "executeUpdate OK: rows=" + result + ", time=" + (t2 - t1));
            return result;
        } catch (SQLException e) {
            log.debug("executeUpdate FAILED: ErrorCode=" + e.getErrorCode()
                    + ", SQLState=" + e.getSQLState(), e);
            throw e;
        } catch (Exception e) {
            log.debug("executeUpdate FAILED: ", e);
            throw new RdbmsCoreException(e.getMessage(), e);
        }
    }

    /**
     * Executes update on database
     * @param sql
     * @throws SQLException
     * @throws com.ixretia.utils.rdbms.RdbmsCoreException
     */
    public int executeUpdate(String sql) throws SQLException, RdbmsCoreException {
        check();
        Statement stmt = null;

        try {
            // The temporary statement is registered like any other and is closed in the finally
            // block on both success and failure.
            stmt = createStatement();

            long t1 = System.currentTimeMillis();
            int result = stmt.executeUpdate(sql);
            long t2 = System.currentTimeMillis();
            debug(t2 - t1, "executeUpdate OK: rows=" + result + ", time=" + (t2 - t1) + ", sql=" + sql);
            return result;
        } catch (SQLException e) {
            // This variant logs SQL failures at error level with the SQL text; the
            // prepared-statement variant logs them only at debug.
            log.error(RdbmsCoreBundle.getString("com.ixretia.utils.rdbms.connection.ConnectionMonitor.executeUpdateFailed",
                    new String[] { String.valueOf(e.getErrorCode()), e.getSQLState(), sql } ), e);
            throw e;
        } catch (Exception e) {
            log.debug("executeUpdate FAILED: sql=" + sql, e);
            throw new RdbmsCoreException(e.getMessage(), e);
        } finally {
            if (stmt != null)
                close(stmt);
        }
    }

    /**
     * Creates ResultSet using given Statement
     * @param stmt
     * @return
     * @throws SQLException
     * @throws com.ixretia.utils.rdbms.RdbmsCoreException
     */
    public ResultSet executeQuery(PreparedStatement stmt) throws SQLException, RdbmsCoreException {
        check();
        try {
            long t1 = System.currentTimeMillis();
            // The statement is not closed here; the caller owns the result set and must close the
            // statement through close(Statement).
            ResultSet rs = stmt.executeQuery();
            long t2 = System.currentTimeMillis();
            debug(t2 - t1, "executeQuery OK: time=" + (t2 - t1));
            return rs;
        } catch (SQLException e) {
            log.debug("executeQuery FAILED: ErrorCode=" + e.getErrorCode()
                    + ", SQLState=" + e.getSQLState(), e);
            throw e;
        } catch (Exception e) {
            log.debug("executeQuery FAILED: ", e);
            throw new RdbmsCoreException(e.getMessage(), e);
        }
    }

    /**
     * Creates ResultSet using given Statement
     * @param stmt
     * @param sql
     * @return
     * @throws SQLException
     * @throws com.ixretia.utils.rdbms.RdbmsCoreException
     */
    public ResultSet executeQuery(Statement stmt, String sql) throws SQLException, RdbmsCoreException {
        check();
        try {
            long t1 = System.currentTimeMillis();
            ResultSet rs = stmt.executeQuery(sql);
            long t2 = System.currentTimeMillis();
            debug(t2 - t1, "executeQuery OK: time=" + (t2 - t1) + ", sql=" + sql);
            return rs;
        } catch (SQLException e) {
            log.debug("executeQuery FAILED: ErrorCode=" + e.getErrorCode()
                    + ", SQLState=" + e.getSQLState()
                    + ", sql=" + sql, e);
            throw e;
        } catch (Exception e) {
            log.debug("executeQuery FAILED: sql=" + sql, e);
            throw new RdbmsCoreException(e.getMessage(), e);
        }
    }

    /**
     * Writes SQL trace information with the statement duration
     * @param duration 
     * @param debug
     */
    protected void debug(long duration, String debug) {
        SQLTrace.print(duration, debug);
    }
}
