/*
 * Reserves blocks of numbers from named sequences kept in a sequences table, and creates or checks
 * such sequences. Each public method saves the caller's transaction info from the
 * TransactionManager and the external transaction stored in TransactionContext, clears both, and
 * runs its own transaction through the inherited begin, commit, rollback and end calls. It then
 * restores both in a finally block, on success and failure alike. allocate reads the row under a
 * row-exclusive lock and raises its value; when the row is missing it takes a table lock and
 * inserts it, retrying recursively. init must run first, since it supplies the ExplicitLock.
 */
package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.Database;
import com.ixretia.utils.rdbms.Handler;
import com.ixretia.utils.rdbms.HandlerFactory;
import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;
import com.ixretia.utils.rdbms.connection.ConnectionMonitor;
import com.ixretia.utils.rdbms.connection.TransactionContext;
import com.ixretia.utils.rdbms.connection.TransactionInfo;
import com.ixretia.utils.rdbms.connection.TransactionManager;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of SequenceBooker.
 */
public class SequenceBookerDefault extends Handler implements SequenceBooker {

    /**
     * Supplies the SQL fragments for row-exclusive reads and the table-exclusive lock; it stays
     * null until init runs.
     */
    private ExplicitLock explicitLock;

    /**
     * Retries happen only on the missing-row path: when the table lock cannot be taken, or when
     * the row turns up once the lock is held.
     */
    private static final int MAX_ITERATIONS = 3;

    private static final Log log = LogFactory.getLog(SequenceBookerDefault.class.getName());

    public void init() throws RdbmsCoreException {
        super.init();
        explicitLock = (ExplicitLock) HandlerFactory
                .getInstance(ExplicitLock.class.getName());
    }

    /**
     * Returns the upper end of the reserved block: a stored val of 100 and blockSize 10 give 110,
     * so 100..109 belong to the caller.
     */
    public long allocate(String name, int blockSize) throws SQLException,
            RdbmsCoreException {

        // The caller's transaction info is packed here, before invalidateTransactionInfo clears
        // it, so that loadTransactionInfo can put it back in the finally block.
        TransactionManager tm = Database.getInstance().getTransactionManager();
        boolean ok = false;
        TransactionInfo info = tm.packTransactionInfo();

        // The context key is the manager's private identifier plus "_externalTransaction"; the
        // value stored under it is saved in tx and restored in the finally block.
        String key = getInfoIdentifier(tm);
        key += "_externalTransaction";
        Object tx = TransactionContext.get(key);
        try {
            // Clearing the saved info and the context entry means the transaction begun next does
            // not carry the caller's state.
            tm.invalidateTransactionInfo();
            TransactionContext.set(key, null);
            beginReadWrite();
            // The first call passes iteration 0, so MAX_ITERATIONS attempts run before giving up.
            long ret = allocateImpl(name, blockSize, 0);
            commit();
            ok = true;
            return ret;
        } finally {
            // Rollback runs only when commit was not reached. A rollback failure is logged and not
            // thrown, so the exception that caused it still reaches the caller.
            if (!ok) {
                try {
                    rollback();
                } catch (RdbmsCoreException e) {
                    log.warn("", e);
                }
            }
            tm.loadTransactionInfo(info);
            TransactionContext.set(key, tx);
        }
    }

    /**
     * Reads TransactionManager's private infoIdentifier field by reflection. Any failure, such as
     * a missing field or denied access, is rethrown as RdbmsCoreException.
     */
    private String getInfoIdentifier(TransactionManager tm)
            throws RdbmsCoreException {
        try {
            Field f = TransactionManager.class.getDeclaredField("infoIdentifier");
            f.setAccessible(true);
            return (String) f.get(tm);
        } catch (Exception e) {
            throw new RdbmsCoreException(e.getMessage(), e);
        }
    }

    private long allocateImpl(String name, int blockSize, int iteration)
            throws SQLException,
            RdbmsCoreException {

        // Stops the recursion: iteration 0 is the first attempt, so a call that reaches iteration
        // 3 throws instead of querying.
        if (iteration >= MAX_ITERATIONS) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12076_RepetitiveFail_P1", new Integer(MAX_ITERATIONS)));
        }

        checkSequenceName(name);

        String sql;
        Statement stmt = null, stmt2 = null;
        ResultSet rs;
        long sequence;
        int i = -1;

        try{
            ConnectionMonitor conn = getConnection();

            // The lock fragments from ExplicitLock go after the table name and at the end of the
            // statement, so the row stays locked until the transaction ends.
            sql =
                    "SELECT " + COL_VALUE + " FROM " + TAB_SEQUENCES + " " + explicitLock.getLockRowExclusiveFromAppendix() +
                            " WHERE " + COL_NAME + "=" +
                            quote(name, true) + explicitLock.getLockRowExclusiveAppendix();

            stmt = conn.createStatement();
            rs = conn.executeQuery(stmt, sql);

            if (rs.next()) {
                // The returned value is the stored value plus blockSize, computed before the row
                // is updated.
                sequence = rs.getLong(1) + blockSize;
                log.debug("Sequence " + name + " has been allocated for " + blockSize + " numbers till " + sequence);

                // A positive blockSize is added literally; otherwise the row's step column is
                // added. So with val 100, step 5 and blockSize 0 the row becomes 105, while the
                // method returns 100.
                sql =
                        "UPDATE " + TAB_SEQUENCES + " SET " + COL_VALUE + " = " + COL_VALUE + " + "
                                + (blockSize > 0 ? "" + blockSize : COL_STEP) +
                                " WHERE " + COL_NAME + "=" +
                                quote(name, true);

                i = conn.executeUpdate(sql);

                // An update that touches no row is turned into an SQLException, which makes
                // allocate roll back.
                if (i == 0) {
                    throw new SQLException(RdbmsCoreBundle.getString("ERROR_12071_SequencesInit"));
                }
            } else {

                // The row is missing, so the table is locked before the insert, which keeps two
                // callers from inserting the same name.
                boolean locked = false;

                try {
                    // If the lock cannot be taken, the failure is only logged, followed by a
                    // random pause of 500 to 999 ms before the retry further below.
                    explicitLock.lockTableExclusive(TAB_SEQUENCES);
                    locked = true;
                } catch (Exception e) {
                    log.warn(e.getMessage());
                    try {
                        Thread.sleep((int) (500.0 + Math.random() * 500.0));
                    } catch (InterruptedException ee) {
                        log.warn(ee.getMessage());
                        // kept, so the caller still sees the interrupt
                        Thread.currentThread().interrupt();
                    }
                }

                if (locked) {
                    sql = "SELECT " + COL_VALUE + " FROM " + TAB_SEQUENCES + " WHERE " + COL_NAME + "=" +
                            quote(name, true);

                    stmt2 = conn.createStatement();
                    rs = conn.executeQuery(stmt2, sql);

                    // The row exists once the lock is held, so another caller inserted it; the
                    // retry takes the row-lock path again.
                    if (rs.next()) {
                        sequence = allocateImpl(name, blockSize, iteration + 1);
                    } else {
                        // A new sequence starts at 1; with blockSize 10 the stored and returned
                        // value is 11, which reserves 1..10.
                        sequence = blockSize + 1;

                        // The insert names the columns literally as name, val and step, not
                        // through the column constants.
                        sql =
                                "INSERT INTO " + TAB_SEQUENCES +
                                        " (name, val, step)" +
                                        " VALUES (" +
                                        quote(name, true) + ", " + (blockSize + 1) + ", 1)";

                        conn.executeUpdate(sql);
                    }
                } else {
                    sequence = allocateImpl(name, blockSize, iteration + 1);
                }
            }
        } finally {
            // Both statements are closed whichever branch ran; stmt2 stays null unless the table
            // lock was taken.
            close(stmt);
            close(stmt2);
        }

        return sequence;
    }

    private void checkSequenceName(String name) throws RdbmsCoreException {

        // Null, empty and whitespace-only names are rejected before any SQL is built.
        if (name == null || name.trim().length() == 0) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12073_SequenceName"));
        }
    }

    /**
     * Uses the same save, clear and restore pattern as allocate. SQLExceptions from the
     * transaction calls are logged and wrapped in RdbmsCoreException.
     */
    public void createSequence(String name, long value, long step,
            boolean merge) throws RdbmsCoreException {

        TransactionManager tm = Database.getInstance().getTransactionManager();
        boolean ok = false;
        TransactionInfo info = tm.packTransactionInfo();

        String key = getInfoIdentifier(tm);
        key += "_externalTransaction";
        Object tx = TransactionContext.get(key);
        try {
            tm.invalidateTransactionInfo();
            TransactionContext.set(key, null);
            beginReadWrite();
            createSequenceImpl(name, value, step, merge);
            commit();
            ok = true;
        } catch (SQLException e) {
            log.error("SQLException", e);
            throw new RdbmsCoreException(e.getMessage(), e);
        } finally {
            if (!ok) {
                try {
                    rollback();
                } catch (RdbmsCoreException e) {
                    log.warn("", e);
                }
            }
            tm.loadTransactionInfo(info);
            TransactionContext.set(key, tx);
        }
    }

    private void createSequenceImpl(String name, long value, long step,
            boolean merge) throws RdbmsCoreException {

        Statement stmt = null;
        String sql;
        try{
            // lock the sequences table exclusively while it is being modified
            explicitLock.lockTableExclusive(TAB_SEQUENCES);

            ConnectionMonitor conn = getConnection();

            stmt = conn.createStatement();

            sql =
                    "SELECT " + COL_VALUE +
                            " FROM " + TAB_SEQUENCES + " WHERE " +
                            COL_NAME + "=" + quote(name, true);

            ResultSet rs = conn.executeQuery(stmt, sql);

            if (rs.next()) {
                long old = rs.getLong(1);

                // With merge the larger value wins: stored 500 and value 100 keep 500. Without
                // merge the row is reset to 100. The step is overwritten in both cases.
                if (merge && old > value) {
                    value = old;
                }

                conn.executeUpdate(
                        "UPDATE " + TAB_SEQUENCES + " SET " + COL_VALUE + "=" + value + ", " + COL_STEP + "=" + step + " WHERE " +
                        COL_NAME + "="+ quote(name, true));

            } else {
                // No row exists, so one is inserted with the given value and step as they stand.
                conn.executeUpdate(
                        "INSERT INTO " + TAB_SEQUENCES +
                                " (name, val, step)" +
                                " VALUES (" +
                                quote(name, true) + ", " + value + ", " + step + ")");
            }
        } catch (SQLException e) {
            log.error("", e);
            throw new RdbmsCoreException(e.getMessage(), e);
        } finally {
            close(stmt);
        }
    }

    /**
     * Runs in a read-only transaction. end() is called whatever the outcome, and its failure is
     * only logged.
     */
    public boolean sequenceExists(String name) throws RdbmsCoreException {

        boolean result = false;

        TransactionManager tm = Database.getInstance().getTransactionManager();
        TransactionInfo info = tm.packTransactionInfo();

        String key = getInfoIdentifier(tm);
        key += "_externalTransaction";
        Object tx = TransactionContext.get(key);
        try {
            tm.invalidateTransactionInfo();
            TransactionContext.set(key, null);
            beginReadOnly();
            result = sequenceExistsImpl(name);
        } finally {
            // end the read-only transaction
            try {
                end();
            } catch (RdbmsCoreException e) {
                log.warn("", e);
            }
            tm.loadTransactionInfo(info);
            TransactionContext.set(key, tx);
        }
        return result;
    }

    public boolean sequenceExistsImpl(String name) throws RdbmsCoreException {

        boolean result;
        Statement stmt = null;
        String sql = "SELECT " + COL_VALUE +
                " FROM " + TAB_SEQUENCES + " WHERE " +
                COL_NAME + "=" + quote(name, true);

        try {
            ConnectionMonitor connection = getConnection();
            stmt = connection.createStatement();
            ResultSet resultSet = connection.executeQuery(stmt, sql);
            // The result is true when at least one row matches the name; the value itself is not
            // read.
            result = resultSet.next();
        } catch (SQLException e) {
            log.error("", e);
            throw new RdbmsCoreException(e.getMessage(), e);
        } finally {
            close(stmt);
        }
        return result;
    }
}
