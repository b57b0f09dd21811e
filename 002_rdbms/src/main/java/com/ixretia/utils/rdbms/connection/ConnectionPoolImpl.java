package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of connection pool (ConnectionPool interface).
 * Connections above the default pool size are periodically closed by a sweeper.
 *
 *
 */
public class ConnectionPoolImpl implements ConnectionPool {

    protected Vector pool = null;
    protected Vector allConnections = null;
    private Provider provider;

    private Timer timer = null;
    private static final Log log = LogFactory.getLog("com.ixretia.utils.rdbms.core.ConnectionPoolImpl");

    private int currentlyUsedConnections;
    private int maxUsedTogether;

    private int defaultPoolSize;
    private int maxPoolSize;
    private long cleaningInterval;

    private boolean initialized = false;
    // Number of milliseconds in one hour
    private static final long MILIS_IN_HOUR = 3600 * 1000;


    /**
     * Initialize Connection Pool by creating all connections in the pool.
     * @param provider persistence provider able to create database connections
     * @param defaultPoolSize number of connection held by the pool all the time
     * @param maxPoolSize number of connections in pool at maximum (for particular moment)
     * @param cleaningInterval number of hours between pool cleaning in case that it uses more than the number of connection
     * @throws RdbmsCoreException
     */
    public synchronized void init(Provider provider, int defaultPoolSize, int maxPoolSize, int cleaningInterval) throws RdbmsCoreException {
        this.provider = provider;
        this.defaultPoolSize = defaultPoolSize;
        this.maxPoolSize = maxPoolSize;
        this.cleaningInterval = cleaningInterval;
        reinit();
    }

    /**
     * Reinitialize Connection Pool.
     * @throws RdbmsCoreException
     */
    public synchronized void reinit() throws RdbmsCoreException {
        // Old connections and the sweeper timer are discarded before new ones are made.
        closeConnections();

        pool = new Vector(defaultPoolSize);
        allConnections = new Vector(defaultPoolSize);
        int i = 0;

        try {
            for (; i < defaultPoolSize; i++) {
                Connection connection = provider.getConnection();
                // A null from the provider counts as a failure. Connections already opened in this
                // call stay in the pool vectors.
                if (connection == null)
                    throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12021_ObtainConnection"));
                pool.add(connection);
                allConnections.add(connection);
            }
        } catch (SQLException e) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12021_ObtainConnection"), e);
        } finally {
            // The old connections are all closed, so none counts as used. A pool that was serving
            // keeps serving, swept, when the provider fails partway; one that never served gets
            // no sweeper.
            currentlyUsedConnections = 0;
            maxUsedTogether = 0;
            if (initialized || i == defaultPoolSize) {
                // create and schedule connection pool sweeper
                timer = new Timer(true);
                long interval = cleaningInterval * MILIS_IN_HOUR;

                // A cleaning interval of zero or less gives a non-positive period, which
                // Timer.schedule rejects with IllegalArgumentException.
                timer.schedule(new ConnectionPoolSweeper(), interval, interval);
            }
        }

        initialized = true;
    }

    /**
     * Method for finnal connection pool destruction.
     */
    public void destroy() {
        initialized = false;
        closeConnections();
    }

    /**
     * Pools sweeper method that is called by timer.
     */
    public synchronized void sweepConnections() {
        log.debug("sweepConnections()");
        // compute number of connections which should by closed
        int toClose = allConnections.size() -
                Math.max(defaultPoolSize, maxUsedTogether);

        while (toClose > 0) {
            int index = pool.size() - 1;
            // Only idle connections are closed; busy ones are left for a later sweep.
            if (index < 0)
                break; // all connections are in use

            Connection conn = (Connection) pool.get(index);
            pool.remove(index);
            allConnections.remove(conn);

            toClose --;

            try {
                conn.close();
            } catch (SQLException e) {
                log.error(RdbmsCoreBundle.getString("ERROR_12062_CloseConnection"), e);
            }
        }

        // The peak restarts from current use so the next sweep follows recent load.
        maxUsedTogether = currentlyUsedConnections;
    }

    private synchronized void closeConnections() {
        if (timer != null)
            timer.cancel();

        if (allConnections != null) {
            while(allConnections.size() > 0) {
                Connection conn = (Connection) allConnections.remove(0);
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.error(RdbmsCoreBundle.getString("ERROR_12062_CloseConnection"), e);
                }
            }
        }
        allConnections = new Vector();
        pool = new Vector();
        notifyAll();
    }


    /**
     * Obtain connection from the pool or create new connection when neeeded.
     * @return Return the Connection
     * @throws java.sql.SQLException
     * @throws RdbmsCoreException
     */
    public synchronized Connection getConnection() throws SQLException, RdbmsCoreException {
        if (!initialized)
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12022_NotInitialized"));

        Connection connection = getConnectionFromPool();
        if (connection == null) {
            // New connections are made only while fewer than maxPoolSize are in use; connections
            // sitting idle in the pool do not count toward that limit.
            if (currentlyUsedConnections < maxPoolSize) {
                // No Connection in pool and currentlyUsedConnections < maxPoolSize
                // Create new connection
                connection = provider.getConnection();
                if (connection == null)
                    throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12021_ObtainConnection"));
                allConnections.add(connection);
            } else {
                // No Connection in pool and currentlyUsedConnections == maxPoolSize
                // waiting for connection
                do {
                    try {
                        log.debug("wait ...");
                        // wait releases the monitor; releaseConnection, reinit and destroy wake
                        // waiters with notifyAll. An interrupt is swallowed and the loop keeps
                        // waiting.
                        wait();
                    } catch (InterruptedException e) {
                        log.debug("... wake up");
                    }
                    // destroy wakes waiters too; they then fail as any later caller does
                    if (!initialized)
                        throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12022_NotInitialized"));
                    connection = getConnectionFromPool();
                } while (connection == null);
            }
        }
        currentlyUsedConnections++;

        if (maxUsedTogether < currentlyUsedConnections)
            maxUsedTogether = currentlyUsedConnections;

        return connection;
    }

    private synchronized Connection getConnectionFromPool() {
        if (pool.size() > 0) {
            return (Connection) pool.remove(0);
        }

        return null;
    }

    /**
     * Release connection back into the pool.
     * @param conn connection to release.
     */
    public synchronized void releaseConnection(Connection conn) {
        // A connection that reinit or destroy closed since it was taken is not taken back.
        // Releasing one twice still corrupts the count and adds it to the pool twice.
        if (!allConnections.contains(conn))
            return;
        currentlyUsedConnections--;

        pool.add(conn);

        notifyAll();
    }

    class ConnectionPoolSweeper extends TimerTask {

        public void run() {
            sweepConnections();
        }

    }
}
