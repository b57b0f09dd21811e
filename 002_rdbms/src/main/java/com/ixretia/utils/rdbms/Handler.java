package com.ixretia.utils.rdbms;

import com.ixretia.utils.rdbms.connection.ConnectionMonitor;
import com.ixretia.utils.rdbms.connection.Quoter;
import com.ixretia.utils.rdbms.connection.TransactionManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler is a abstract database handler implementation.
 * <p>
 * This class is database handler and tries to simplify access to database data
 * (all classes who inherit from this class could execute database specific statements
 * as execute stored procedure or table-specific statement).
 * <p>
 * Subclasses get helpers for starting, committing and rolling back transactions,
 * for obtaining the current connection and for quoting strings.
 * <p>
 * Handler instances are created by <code>HandlerFactory</code>, which chooses an implementation
 * according to the database mapping configuration.
 * <p>
 * A handler that implements DatabaseChangeListener is notified whenever the database
 * has been (re)initialized.
 *
 */
public abstract class Handler {
    // transaction manager
    private TransactionManager tm;

    // quoter manager
    private Quoter qm;

    // logger
    private static final Log log = LogFactory.getLog(Handler.class.getName());

    /**
     * Initialize the database handler instance.
     *
     * @exception RdbmsCoreException something wrong inside database connection
     */
    public void init() throws RdbmsCoreException {
        // HandlerFactory.getDatabase may return null if the factory failed its static
        // initialization, and then this throws NullPointerException.
        Database database = HandlerFactory.getDatabase();
        // These references are cached. They stay valid across re-init because Database reuses the
        // same manager objects.
        this.tm = database.getTransactionManager();
        this.qm = database.getQuoter();
    }

    /**
     * Starts the read-only transaction.
     */
    protected void beginReadOnly() throws RdbmsCoreException {
        // All transaction helpers fail if init was never called, because tm stays null.
        tm.beginReadOnly();
    }

    /**
     * Ends the transaction.
     */
    protected void end() throws RdbmsCoreException {
        tm.end();
    }

    /**
     * Start read-write transaction.
     */
    protected void beginReadWrite() throws RdbmsCoreException {
        tm.beginReadWrite();
    }

    /**
     * Commit current transaction.
     */
    protected void commit() throws SQLException, RdbmsCoreException {
        tm.commit();
    }

    /**
     * Rollback current transaction.
     */
    protected void rollback() throws RdbmsCoreException {
        tm.rollback();
    }

    /**
     * Get connection to database.
     *
     * @return database connection
     */
    protected ConnectionMonitor getConnection() {
        return tm.getConnection();
    }

    /**
     * Return transaction ID.
     *
     * @return transaction ID
     */
    protected long getTransactionId() {
        return tm.getTransactionId();
    }

    /**
     * Convert string for columns of type char and varchar.
     *
     * @param str message to quote
     * @return quoted message
     */
    protected String quote(String str) throws RdbmsCoreException {
        // Same as quote(str, false): UNICODE strings may be changed.
        return qm.quote(str, false);
    }

    /**
     * Convert string for columns of type char and varchar.
     * The extra parameter controls UNICODE processing.
     *
     * @param str            string for quoting
     * @param isUnicodeClear do not change UNICODE strings
     * @return quoted message
     */
    protected String quote(String str, boolean isUnicodeClear) throws RdbmsCoreException {
        return qm.quote(str, isUnicodeClear);
    }

    /**
     * Close statement.
     *
     * @param statement statement to close
     */
    protected void close(Statement statement) throws RdbmsCoreException {
        try {
            // A null statement is ignored. A close failure is only logged at debug level and is
            // not rethrown.
            if (statement != null)
                tm.getConnection().close(statement);
        } catch (SQLException e) {
            log.debug("CloseStatement()", e);
        }
    }

    /**
     * Return string from result set.
     * This method handles NULL values of underlying database.
     *
     * @param resultSet result set
     * @param column column index
     */
    protected String getString(ResultSet resultSet, int column) throws SQLException {
        String result = resultSet.getString(column);
        // wasNull must be checked right after getString on the same column, because it refers to
        // the last column read.
        if (resultSet.wasNull())
            return null;
        return result;
    }

    // abstract runnable class for transaction-less handler methods
    static public interface TxLessHandler {
        public abstract void run() throws Exception;
    }

    // Run in read-only transaction
    public void runInReadOnlyTx(TxLessHandler runnable) throws Exception {
        // The logged time covers begin plus run. It is logged only when run succeeds.
        long t1 = System.currentTimeMillis();
        try {
            this.beginReadOnly();
            runnable.run();
            long t2 = System.currentTimeMillis();
            log.debug(runnable.getClass().getName() + " ... TIME=" + (t2 - t1));
        } finally
        {
            try {
                // end always runs, even if begin failed. A failure in end is only logged, so it
                // does not hide an exception from run.
                this.end();
            } catch (RdbmsCoreException e) {
                log.warn("", e);
            }
        }
    }

    // Run in read-write transaction
    public void runInReadWriteTx(TxLessHandler runnable) throws Exception {
        long t1 = System.currentTimeMillis();
        boolean ok = false;
        try {
            this.beginReadWrite();
            runnable.run();
            long t2 = System.currentTimeMillis();
            log.debug(runnable.getClass().getName() + " ... TIME=" + (t2 - t1));
            // Commit is inside the try, so a commit failure also triggers rollback.
            this.commit();
            ok = true;
        } finally
        {
            // Rollback runs on any failure in begin, run or commit. A rollback failure is logged
            // and the original exception propagates.
            if (ok == false)
                try {
                    this.rollback();
                } catch (RdbmsCoreException e) {
                    log.warn(e.getMessage());
                }
        }
    }
}
