/*
 * Exercises the vendor-specific handlers without a server. A mocked DataSource returns one mocked
 * Connection, whose metadata reports a product name and whose createStatement returns one shared
 * mocked Statement. XmlConfigDatabase detects the type from that name, and switchTo changes it and
 * clears recorded calls, so each test's verify sees only its own calls. The tests then check the
 * exact SQL and JDBC calls per dialect.
 */
package com.ixretia.utils.rdbms;

import static com.ixretia.utils.rdbms.TestDatabase.assertFails;
import static com.ixretia.utils.rdbms.TestDatabase.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ixretia.utils.rdbms.config.DatabaseStaticConfig;
import com.ixretia.utils.rdbms.connection.IsAlive;
import com.ixretia.utils.rdbms.connection.IsAliveManager;
import com.ixretia.utils.rdbms.core.ExplicitLock;
import com.ixretia.utils.rdbms.core.SequenceBookerWrapper;
import com.ixretia.utils.rdbms.core.StreamHelper;
import com.ixretia.utils.rdbms.impl.XmlConfigDatabase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.sql.DataSource;

import oracle.sql.BLOB;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Oracle, SQL Server and DB2 on a mocked connection, started through Spring as a caller starts
 * them; the type comes from the product name the mocked connection reports.
 */
public class VendorTest {

    /**
     * One connection for the whole class, so every transaction of every test runs on it.
     */
    private static final Connection connection = mock(Connection.class);

    private static final Statement statement = mock(Statement.class);

    private static final DatabaseMetaData metaData = mock(DatabaseMetaData.class);

    private static Database db;

    private static Items items;

    @BeforeClass
    public static void start() throws Exception {
        DataSource dataSource = mock(DataSource.class);
        when(dataSource.getConnection()).thenReturn(connection);
        when(connection.getMetaData()).thenReturn(metaData);
        when(connection.createStatement()).thenReturn(statement);
        // SQL Server is the type detected at construction.
        when(metaData.getDatabaseProductName()).thenReturn("Microsoft SQL Server");
        db = new XmlConfigDatabase(new DataSourceTransactionManager(dataSource), dataSource, 30);
        items = (Items) HandlerFactory.getInstance(Items.class.getName());
    }

    /** Detects the type again, as a database that is initialized again does. */
    private static void switchTo(String productName) throws Exception {
        when(metaData.getDatabaseProductName()).thenReturn(productName);
        db.init();
        // Clears recorded calls only; stubs such as the sequence test's stay in place.
        clearInvocations(connection, statement);
    }

    @Test
    public void quoterIsChosenPerDetectedType() throws Exception {
        // Each product name selects a Quoter: Oracle and SQL Server prefix N when unicode is asked
        // for, PostgreSQL and DB2 do not, and DB2/NT falls under db2.
        String[][] cases = {
            {"PostgreSQL", "'it''s'"}, {"Oracle", "N'it''s'"}, {"Microsoft SQL Server", "N'it''s'"}, {"DB2/NT", "'it''s'"}};
        for (String[] c : cases) {
            switchTo(c[0]);
            assertEquals(c[1], items.quote("it's", true));
        }
    }

    @Test
    public void sqlServerLocksWithTableAndRowHints() throws Exception {
        switchTo("Microsoft SQL Server");
        ExplicitLock lock = (ExplicitLock) HandlerFactory.getInstance(ExplicitLock.class.getName());
        items.runInReadWriteTx(() -> {
            lock.lockTableExclusive("items");
            lock.lockRowExclusive("items", "id = 1");
        });
        // The table lock is a query that returns no rows, WHERE 1=2, carrying TABLOCKX; the row
        // lock appends the given condition after XLOCK, followed by a space.
        verify(statement).executeQuery("SELECT 0 FROM items WITH (TABLOCKX) WHERE 1=2");
        verify(statement).executeQuery("SELECT 0 FROM items WITH (XLOCK) WHERE id = 1 ");
        // Both lock statements are closed, and the read-write transaction ends in one commit.
        verify(statement, times(2)).close();
        verify(connection).commit();
    }

    @Test
    public void newSequenceGivesUpAfterThreeFailedTableLocks() throws Exception {
        switchTo("Microsoft SQL Server");
        String lockTable = "SELECT 0 FROM ry_sequences WITH (TABLOCKX) WHERE 1=2";
        // The mocked result set has no rows, as for a sequence not yet stored, so the booker goes
        // on to lock the table, which fails every time.
        when(statement.executeQuery(startsWith("SELECT val FROM ry_sequences"))).thenReturn(mock(ResultSet.class));
        when(statement.executeQuery(lockTable)).thenThrow(new SQLException("locked"));
        // It gives up after three lock attempts with ERROR_12076 carrying the count 3, and rolls
        // the transaction back once.
        assertFails("ERROR_12076_RepetitiveFail_P1", () -> new SequenceBookerWrapper().allocate("new", 10), 3);
        verify(statement, times(3)).executeQuery(lockTable);
        verify(connection).rollback();
    }

    @Test
    public void oracleStoresStreamsInTemporaryBlobsAndSetsUpItsSessions() throws Exception {
        switchTo("Microsoft SQL Server");
        StreamHelper streams = (StreamHelper) HandlerFactory.getInstance(StreamHelper.class.getName());
        PreparedStatement p = mock(PreparedStatement.class);
        items.runInReadWriteTx(() -> streams.setStream(p, 1, null));
        // SQL Server binds a null stream as a BINARY null.
        verify(p).setNull(1, Types.BINARY);

        switchTo("Oracle");
        BLOB blob = mock(BLOB.class);
        // The stubbed length agrees with the 32001 bytes written and with the count setStream is
        // asserted to return.
        when(blob.length()).thenReturn(32001L);
        try (MockedStatic<BLOB> blobs = mockStatic(BLOB.class)) {
            // createTemporary is stubbed only inside this try, for the shared connection and
            // session duration.
            blobs.when(() -> BLOB.createTemporary(connection, true, BLOB.DURATION_SESSION)).thenReturn(blob);
            items.runInReadWriteTx(() -> {
                assertEquals(32001, streams.setStream(p, 2, bytes(32001)));
                streams.setStream(p, 3, null);
            });
        }
        // Worked case: 32001 bytes are written in 32000-byte chunks at 1-based positions, the
        // first at 1 with 32000 bytes, the second at 32001 with the last byte.
        verify(blob).setBytes(eq(1L), any(byte[].class), eq(0), eq(32000));
        verify(blob).setBytes(eq(32001L), any(byte[].class), eq(0), eq(1));
        verify(p).setBlob(2, blob);
        // Oracle binds a null stream as a BLOB null instead.
        verify(p).setNull(3, Types.BLOB);
        // These session settings were sent during the Oracle transactions, after switchTo cleared
        // the record.
        verify(statement).executeUpdate("ALTER SESSION SET NLS_COMP = ANSI");
        verify(statement).executeUpdate("ALTER SESSION SET OPTIMIZER_INDEX_COST_ADJ = 1");

        ResultSet rs = mock(ResultSet.class);
        Blob stored = mock(Blob.class);
        InputStream data = new ByteArrayInputStream(new byte[1]);
        // getBlob yields a blob and then SQL NULL, so the first getStream returns the blob's own
        // stream and the second null.
        when(rs.getBlob(1)).thenReturn(stored, (Blob) null);
        when(stored.getBinaryStream()).thenReturn(data);
        assertSame(data, streams.getStream(rs, 1, true));
        assertNull(streams.getStream(rs, 1, true));
    }

    @Test
    public void vendorChecksRunTheirQueryAndFailOnErrors() throws Exception {
        String[][] checks = {
            {"db2", "SELECT schemaname FROM syscat.schemata WHERE 1=2"},
            {"mssql", "SELECT user_name()"},
            {"oracle", "SELECT user FROM dual"}};
        for (String[] check : checks) {
            IsAliveManager isAlive = new IsAliveManager();
            // Built from the vendor's mapped IsAlive class; a working query gives true, the same
            // query throwing gives false, and the statement is closed either way.
            isAlive.init(DatabaseStaticConfig.getInstance().getDatabaseDependentBackendName(check[0], IsAlive.class.getName()));
            Connection c = mock(Connection.class);
            Statement s = mock(Statement.class);
            when(c.createStatement()).thenReturn(s);
            assertTrue(isAlive.isAlive(c));
            verify(s).executeQuery(check[1]);
            when(s.executeQuery(check[1])).thenThrow(new SQLException("gone"));
            assertFalse(isAlive.isAlive(c));
            verify(s, times(2)).close();
        }
        IsAliveManager none = new IsAliveManager();
        // The postgresql mapping gives a check that reports true even on a bare mock with nothing
        // stubbed.
        none.init(DatabaseStaticConfig.getInstance().getDatabaseDependentBackendName("postgresql", IsAlive.class.getName()));
        assertTrue(none.isAlive(mock(Connection.class)));
    }
}
