package com.ixretia.utils.rdbms.connection;

import static com.ixretia.utils.rdbms.TestDatabase.assertFails;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixretia.utils.rdbms.TestDatabase;
import com.ixretia.utils.rdbms.config.XMLDatabaseStaticConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;
import org.postgresql.PGConnection;

/**
 * The library's pool on the local PostgreSQL.
 */
public class ConnectionPoolImplTest {

    /** A check for PostgreSQL, written as the vendor checks are. */
    public static class SelectOne implements IsAlive {
        /**
         * Returns false instead of throwing when the statement cannot be created or run, so a dead
         * connection reads as not alive.
         */
        public boolean isAlive(Connection conn) {
            try (Statement s = conn.createStatement()) {
                s.execute("SELECT 1");
                return true;
            } catch (SQLException e) {
                return false;
            }
        }
    }

    /** A pool joined to its provider as Database.init joins them. */
    private static ConnectionPoolImpl pool(int maxPoolSize) throws Exception {
        // Resets the static config before the initializer and provider read it. The URL keeps its
        // ${hostname}, ${port} and ${dbName} placeholders, which the provider fills from the
        // values that follow.
        XMLDatabaseStaticConfig.setUpInstance();
        ConnectionInitializerManager initializer = new ConnectionInitializerManager();
        initializer.init(null);
        InitializingProvider provider = new InitializingProvider(initializer);
        provider.init("org.postgresql.Driver", "jdbc:postgresql://${hostname}:${port}/${dbName}",
                "127.0.0.1", 5432, "test", "postgres", null);
        ConnectionPoolImpl pool = new ConnectionPoolImpl();
        // maxPoolSize caps how many connections may be out at once; the test below blocks when
        // both of its two are taken.
        pool.init(provider, 1, maxPoolSize, 1);
        return pool;
    }

    @Test
    public void growsToMaxWaitsWhenFullAndSweepsIdleConnections() throws Exception {
        ConnectionPoolImpl pool = pool(2);
        Connection a = pool.getConnection();
        Connection b = pool.getConnection();
        assertNotSame(a, b);
        // Frees b after about 300 ms, so the next getConnection must wait and then receive b. The
        // 250 ms check leaves slack for timer granularity.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            pool.releaseConnection(b);
        }).start();
        long start = System.currentTimeMillis();
        assertSame(b, pool.getConnection());
        assertTrue(System.currentTimeMillis() - start >= 250);

        pool.releaseConnection(a);
        pool.releaseConnection(b);
        pool.sweepConnections();     // both were in use together: both stay
        assertFalse(a.isClosed() || b.isClosed());
        pool.sweepConnections();     // now the idle one above the default size goes
        assertTrue(b.isClosed());
        assertFalse(a.isClosed());

        // After reinit, a connection still held by a caller is closed. A new one is valid, and
        // handing back the closed one leaves the pool giving out only open connections.
        Connection held = pool.getConnection();
        pool.reinit();
        assertTrue(held.isClosed());
        Connection c = pool.getConnection();
        assertTrue(c.isValid(1));
        pool.releaseConnection(held);    // closed by the reinit: not taken back
        assertFalse(pool.getConnection().isClosed());
        // destroy also closes c, which was never released, and afterwards every getConnection
        // fails with ERROR_12022_NotInitialized.
        pool.destroy();
        assertTrue(c.isClosed());
        assertFails("ERROR_12022_NotInitialized", pool::getConnection);
        // a begin that gets no connection leaves no transaction behind
        TransactionManager tm = new TransactionManager(pool);
        assertFails("ERROR_12022_NotInitialized", tm::beginReadOnly);
        assertNull(tm.getConnection());
    }

    /** The pool's only connection dies in a transaction: its failed rollback still gives it back. */
    @Test(timeout = 20000)
    public void deadConnectionIsGivenBackAndReplacedByReinitializingThePool() throws Exception {
        // A pool of one forces the second transaction to reuse the only slot. If the dead
        // connection were never given back, beginReadOnly would block; the 20-second timeout turns
        // that hang into a failure.
        ConnectionPoolImpl pool = pool(1);
        IsAliveManager isAlive = new IsAliveManager();
        isAlive.init(SelectOne.class.getName());
        TransactionManager tm = new TransactionManager(pool);
        tm.init(pool, isAlive);

        tm.beginReadWrite();
        Connection dead = tm.getConnection().getUnderliedConnection();
        // Runs a query so the backend is surely up before another session ends it by PID.
        dead.createStatement().execute("SELECT 1");
        try (Connection other = TestDatabase.connect();
             PreparedStatement p = other.prepareStatement("SELECT pg_terminate_backend(?)")) {
            p.setInt(1, ((PGConnection) dead).getBackendPID());
            p.execute();
        }
        assertFails("ERROR_12032_InTransaction", tm::rollback);

        tm.beginReadOnly();
        Connection live = tm.getConnection().getUnderliedConnection();
        assertNotSame(dead, live);
        assertTrue(live.isValid(1));
        tm.end();
        pool.destroy();
    }
}
