/*
 * Starts the library through Spring: a BasicDataSource with connection properties keyed by driver
 * class, Spring's DataSourceTransactionManager over it, and XmlConfigDatabase. It checks that only
 * the active driver's properties reach the server and how the pool and transaction adapters behave
 * before and after init. It also checks that transactions, ids, locks and streams work as with the
 * library's own pool.
 */
package com.ixretia.utils.rdbms;

import static com.ixretia.utils.rdbms.TestDatabase.assertFails;
import static com.ixretia.utils.rdbms.TestDatabase.bytes;
import static com.ixretia.utils.rdbms.TestDatabase.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixretia.utils.rdbms.connection.BasicDataSource;
import com.ixretia.utils.rdbms.connection.ConnectionPoolSpringAdapter;
import com.ixretia.utils.rdbms.connection.TransactionManagerSpringAdapter;
import com.ixretia.utils.rdbms.core.ExplicitLock;
import com.ixretia.utils.rdbms.core.IdGenerator;
import com.ixretia.utils.rdbms.core.StreamHelper;
import com.ixretia.utils.rdbms.impl.XmlConfigDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The Spring start on the local PostgreSQL: the project's DBCP data source, Spring's
 * DataSourceTransactionManager and XmlConfigDatabase.
 */
public class SpringDatabaseTest {

    /**
     * Static, so stop can close the pool after all tests.
     */
    private static BasicDataSource dataSource;

    private static Database db;

    private static Items items;

    private static StreamHelper streams;

    @BeforeClass
    public static void start() throws Exception {
        // Tables come first, so the fixed ids and the it sequences start clean.
        TestDatabase.createTables();
        dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.postgresql.Driver");
        dataSource.setUrl(TestDatabase.URL);
        dataSource.setUsername("postgres");
        Map<String, Map<String, String>> properties = new HashMap<>();
        // Entries are keyed by driver class name; the Oracle entry would change search_path, which
        // the first test checks did not happen.
        properties.put("org.postgresql.Driver", Collections.singletonMap("ApplicationName", "rdbms-spring-test"));
        properties.put("oracle.jdbc.OracleDriver", Collections.singletonMap("options", "-c search_path=another_driver"));
        dataSource.setConnectionProperties(properties);
        db = new XmlConfigDatabase(new DataSourceTransactionManager(dataSource), dataSource, 30);
        items = (Items) HandlerFactory.getInstance(Items.class.getName());
        streams = (StreamHelper) HandlerFactory.getInstance(StreamHelper.class.getName());
    }

    @AfterClass
    public static void stop() throws Exception {
        dataSource.close();
    }

    @Test
    public void startsThroughSpringWithTheDriversProperties() throws Exception {
        // The constructor itself registered the instance, and the type was detected from the data
        // source's connection.
        assertSame(db, Database.getInstance());
        assertEquals("postgresql", db.getDatabaseType());
        items.runInReadOnlyTx(() -> {
            Statement s = items.getConnection().createStatement();
            // Both settings are read from the server, so they show which connection properties the
            // driver actually applied.
            ResultSet rs = items.getConnection().executeQuery(s,
                    "SELECT current_setting('application_name'), current_setting('search_path')");
            assertTrue(rs.next());
            assertEquals("rdbms-spring-test", rs.getString(1));
            assertNotEquals("another_driver", rs.getString(2));
            items.getConnection().close(s);
        });
    }

    @Test
    public void poolAdapterGivesBackWhatItHandsOutAndAFailedBeginKeepsNoTransaction() throws Exception {
        // A fresh adapter pair, separate from the Database started above.
        ConnectionPoolSpringAdapter pool = new ConnectionPoolSpringAdapter();
        TransactionManagerSpringAdapter tm = new TransactionManagerSpringAdapter(
                new DataSourceTransactionManager(dataSource), pool, 30);
        // Before pool.init the begin fails with ERROR_12022 and leaves neither a library
        // connection nor an active Spring transaction behind.
        assertFails("ERROR_12022_NotInitialized", tm::beginReadWrite);
        assertNull(tm.getConnection());
        assertFalse(TransactionSynchronizationManager.isActualTransactionActive());

        pool.init(dataSource, null);
        // Outside a Spring transaction the adapter hands out a connection of its own, and
        // releasing it closes it.
        Connection outside = pool.getConnection();    // no Spring transaction
        pool.releaseConnection(outside);
        assertTrue(outside.isClosed());
    }

    @Test
    public void readWriteTransactionsCommitOrRollBack() throws Exception {
        TestDatabase.assertCommitsOrRollsBack(items, streams);
    }

    @Test
    public void idsLocksAndStreamsInReadWriteTransaction() throws Exception {
        ExplicitLock lock = (ExplicitLock) HandlerFactory.getInstance(ExplicitLock.class.getName());
        long[] ids = new long[2];
        items.runInReadWriteTx(() -> {
            // negated, so that no fixed positive id of the other tests is met
            ids[0] = -IdGenerator.nextValue();
            ids[1] = -IdGenerator.nextValue();
            items.insert(ids[0], "data", streams, bytes(100));
            items.insert(ids[1], "null", streams, null);
        });
        items.runInReadWriteTx(() -> {
            // The row lock is taken in a second transaction, after the inserts committed.
            lock.lockRowExclusive("rdbms_test_items", "id = " + ids[0]);
            assertTrue(TestDatabase.lockedFor(ids[0]));
        });
        // The ids were drawn one after the other, so after negation the second is one less than
        // the first.
        assertEquals(ids[0] - 1, ids[1]);
        items.runInReadOnlyTx(() -> {
            assertArrayEquals(read(bytes(100)), items.data(ids[0], streams));
            // Row ids[1] was stored from a null stream and reads back as null.
            assertNull(items.data(ids[1], streams));
        });
    }
}
