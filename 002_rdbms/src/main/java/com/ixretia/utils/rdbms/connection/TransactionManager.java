package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages transaction and provides access to possible pool
 * of connection {@link ConnectionPool}.
 * In given time single {@link ConnectionMonitor} object is reserved
 * for transaction methods {@link TransactionManager#getConnection} of DAO 
 * in typical scenario. {@link TransactionManager#getConnection} is also used
 * for bath of DML in JDBC library.
 * + Management of {@link IsAlive} for checking of correctness of connection.
 * 
 */
 
public class TransactionManager {
    /** Pool of connections */
    private ConnectionPool connectionPool;

    /** Optional connection checker */
    private IsAlive isAlive;

	/** an information object uniquely identifying this instance
		  of a transaction manager (and its transaction). */
	protected String infoIdentifier;
	
    /**
     * Static and shared by all managers; genId is synchronized so default identifiers stay
     * distinct, e.g. "0_TM_INFO", "1_TM_INFO".
     */
    private static int idGenerator = 0;
	
    private static synchronized int genId() {
        return idGenerator++;
    }
    
    private static final Log log = LogFactory.getLog("com.ixretia.utils.rdbms.core.TransactionManager");
	/** Constructor.
	@param connectionPool a connection pool instance for obtaining
		connections from.
	 */
    public TransactionManager(ConnectionPool connectionPool) {
        this(connectionPool, "" + genId());
    }

	/** Constructor.
	@param connectionPool a connection pool instance for obtaining
	connections from.
	*/
    public TransactionManager(ConnectionPool connectionPool, String id) {
        // Key under which this manager's TransactionInfo is stored in the per-thread
        // TransactionContext.
        this.infoIdentifier = id + "_TM_INFO";
        init(connectionPool);
    }
    
    /** Sets the connection pool that will be used by this transaction
        manager. No verification of the correctness of the pool is made.
	@param connectionPool the connection pool to be used.
     */
    public void init(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
        // The single-argument init also drops any previously set connection checker.
        isAlive = null;
    }

    /** Sets the connection pool that will be used by this transaction
        manager. The pool is not used immediately, thus there is no guarantee
        that all parameters are correct.
	@param connectionPool the connection pool to be used.
     */
    public void init(ConnectionPool connectionPool, IsAlive isAlive) {
        this.connectionPool = connectionPool;
        this.isAlive = isAlive;
    }

    /** Starts a READONLY transaction.
     */
    public void beginReadOnly() throws RdbmsCoreException {
        initTransaction(TransactionInfo.READONLY);
    }

    protected void doBeginReadOnly() { }

    /** Starts a READWRITE
     */
    public void beginReadWrite() throws RdbmsCoreException {
        initTransaction(TransactionInfo.READWRITE);
    }

    protected void doBeginReadWrite() { }

    /**
     * Only the outermost begin on a thread obtains a connection; nested begins just push another
     * level on the existing info.
     */
    private TransactionInfo initTransaction(String transactionType) throws
            RdbmsCoreException {
        TransactionInfo info = (TransactionInfo) TransactionContext.get(
                infoIdentifier);
        if (info == null) {
            Connection conn = null;

			// The hook runs before a connection is taken, so a subclass can open an external
			// transaction first.
			if (TransactionInfo.READWRITE.equalsIgnoreCase(transactionType)) {
				doBeginReadWrite();
			} else {
				doBeginReadOnly();
			}

            try {
                // Retries until a connection passes the isAlive check, reinitializing the pool
                // after each failure; there is no retry limit.
                while (true) {
                    conn = getConnectionFromPool();

                    //check the validity of connection
                    if (isAlive(conn))
                        break;
                    else {
                        //connection is invalid, reinitialize the pool and try it again
                        if (connectionPool != null) {
                            connectionPool.reinit();
                        }
                    }
                }
            } catch (RdbmsCoreException | RuntimeException e) {
                // No transaction is kept for this thread, and the one the hook opened is ended.
                doEnd(new ConnectionMonitor(null, this));
                throw e;
            }
            info = new TransactionInfo(new ConnectionMonitor(conn, this));
            TransactionContext.set(infoIdentifier, info);
            info.begin(transactionType);
        } else
            info.begin(transactionType);

        return info;
    }

    private Connection getConnectionFromPool() throws RdbmsCoreException {
        Connection conn=null;
        try {
            if (connectionPool !=null)
                conn=connectionPool.getConnection();
        } catch (SQLException e) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12021_ObtainConnection"), e);
        }
        if (conn==null)
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12021_ObtainConnection"));

        return conn;
    }



    /**
     * releases object transaction context which was
     * initiated by the call of BeginXXXX()
     * @throws RdbmsCoreException is thrown when BEGIN-END pairs are inconsistent.
     */
    public void end() throws RdbmsCoreException {
        // Nesting is checked before any release, so a mismatched END throws without touching the
        // connection.
        TransactionInfo info = (TransactionInfo) TransactionContext.get(infoIdentifier);
        if (info == null) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12031_NoTransaction"));
        }
        info.end();

        // release transaction context and update pointers
        if (info.getDepth() == 0) {
            ConnectionMonitor connection = info.getConnection();
            // The context is cleared before doEnd, so the thread has no active transaction even if
            // the rollback in doEnd fails.
            TransactionContext.set(infoIdentifier, null);

            try {
                doEnd(connection);
            } finally {
                //release connection
                Connection c = connection.getUnderliedConnection();
                if (c != null && connectionPool != null) {
                    connectionPool.releaseConnection(c);
                }
                // The connection goes back to the pool even if doEnd throws, and the monitor is
                // detached from it.
                connection.invalidateConnection();
            }
            // Skipped when doEnd throws, since this runs after the finally block.
            connection.checkUnclosedStatements();
        }
    }

    /**
     * Rollbacks changes and upon return the <code>connectionMonitor</code>
     * object must be wraped around the closed jdbc connection.
     * @param connectionMonitor the object that must be rollbacked. After RollBack the jdbc's connection must not be kept.
     * @throws RdbmsCoreException
     */
    protected void doEnd(ConnectionMonitor connectionMonitor) throws RdbmsCoreException {
        try {
            Connection underliedConnection = connectionMonitor.getUnderliedConnection();
            if (underliedConnection != null) {
                underliedConnection.rollback();
            }
        } catch (SQLException e) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12032_InTransaction"), e);
        }
    }

    public void commit() throws SQLException, RdbmsCoreException {
        TransactionInfo info = (TransactionInfo) TransactionContext.get(infoIdentifier);
        if (info == null) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12031_NoTransaction"));
        }
        info.preCommit();

        // Depth is still counted before removeLevel, so 1 means this commit closes the outermost
        // level; inner commits only pop a level.
        if (info.getDepth() == 1) {
            //we are perfomring the commit operation on connection
            ConnectionMonitor connection = info.getConnection();
            // If the commit throws, the context still holds the info and the connection is not
            // released.
            doCommit(connection);
            TransactionContext.set(infoIdentifier, null);

            // return wrapper to free connections pool
            if (connectionPool != null)
                connectionPool.releaseConnection(connection.getUnderliedConnection());
            connection.invalidateConnection();
            connection.checkUnclosedStatements();
        }
        info.removeLevel();
    }

    /**
     * Commits pending changes otherwise the invalid state of jdbc will be detected.
     * Upon return the <code>connectionMonitor</code>
     * object must be wraped around the closed jdbc connection.
     * @param connectionMonitor the object that must be committed.
     * @throws SQLException
     * @throws RdbmsCoreException
     */
    protected void doCommit(ConnectionMonitor connectionMonitor) throws SQLException, RdbmsCoreException {
        Connection underliedConnection = connectionMonitor.getUnderliedConnection();
        if (underliedConnection != null) {
            underliedConnection.commit();
        }
    }

    public void rollback() throws RdbmsCoreException {
        TransactionInfo info = (TransactionInfo) TransactionContext.get(infoIdentifier);

        if (info == null) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12031_NoTransaction"));
        }

        info.rollback();
        // Depth is checked after info.rollback pops the level, so 0 means the outermost level was
        // rolled back; an inner rollback only marks the info.
        if (info.getDepth() == 0) {
            ConnectionMonitor connection = info.getConnection();
            TransactionContext.set(infoIdentifier, null);
            // The context is cleared first; the connection goes back to the pool even if
            // doRollback throws.
            try {
                doRollback(connection);
            } finally {
                Connection c = connection.getUnderliedConnection();
                if (c != null && connectionPool != null)
                    connectionPool.releaseConnection(c);
                connection.invalidateConnection();
            }
            connection.checkUnclosedStatements();
        }
    }

    protected void doRollback(ConnectionMonitor connectionMonitor) throws RdbmsCoreException {
        try {
            Connection underliedConnection = connectionMonitor.getUnderliedConnection();
            if (underliedConnection != null) {
                underliedConnection.rollback();
            }
        } catch (SQLException e) {
        	log.error(RdbmsCoreBundle.getString("com.ixretia.utils.rdbms.connection.TransactionManager.rollback"), e);
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12032_InTransaction"), e);
        }
    }

    public ConnectionMonitor getConnection() {
        TransactionInfo info = (TransactionInfo) TransactionContext.get(infoIdentifier);
        if (info == null) {
        	// Returns null when this thread has no transaction open on this manager.
        	return null;
        }
        return info.getConnection();
    }

    /** Gets unique identifier associated with current transaction.
     */
    public long getTransactionId() {
        // Throws NullPointerException when no transaction is open on the calling thread.
        return ((TransactionInfo) TransactionContext.get(infoIdentifier)).getTransactionId();
    }


    private boolean isAlive(Connection connection) {
        if (isAlive==null)
            return true;
        return isAlive.isAlive(connection);
    }

    /**
     * Together with loadTransactionInfo, lets the current transaction state be moved to another
     * thread under the same identifier.
     */
    public TransactionInfo packTransactionInfo() {
        return (TransactionInfo) TransactionContext.get(infoIdentifier);
    }

    public void loadTransactionInfo(TransactionInfo info) {
        TransactionContext.set(infoIdentifier, info);
    }

    /** Resets transaction manager instance to be reused
        in another thread.
     */
    public void invalidateTransactionInfo() {
        TransactionContext.set(infoIdentifier, null);
    }

	
}
