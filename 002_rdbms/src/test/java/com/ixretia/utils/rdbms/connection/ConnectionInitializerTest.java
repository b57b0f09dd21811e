/*
 * Tests how ConnectionInitializerManager prepares a JDBC connection for each database type, using
 * Mockito mocks instead of a live database. Each test first resets the shared static config, then
 * runs initConnection on a mock and checks which calls reached it. The first test changes the
 * shared mapping between two calls on the same manager. The second test makes one Oracle session
 * statement fail.
 */
package com.ixretia.utils.rdbms.connection;

import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ixretia.utils.rdbms.config.DatabaseStaticConfig;
import com.ixretia.utils.rdbms.config.XMLDatabaseStaticConfig;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.configuration.XMLConfiguration;
import org.junit.Test;

/**
 * Connection initializers chosen as Database.init chooses them, on mocked connections.
 */
public class ConnectionInitializerTest {

    /**
     * Resets the shared static config first, so a mapping loaded by an earlier test cannot leak
     * in. It then resolves the initializer class for the given type through that config, falling
     * back to ConnectionInitializer's name.
     */
    private static ConnectionInitializerManager initializerFor(String type) throws Exception {
        XMLDatabaseStaticConfig.setUpInstance();
        ConnectionInitializerManager manager = new ConnectionInitializerManager();
        manager.init(DatabaseStaticConfig.getInstance().getDatabaseDependentBackendName(
                type, ConnectionInitializer.class.getName()));
        return manager;
    }

    @Test
    public void defaultSetsOnlyWhatTheMappingConfigures() throws Exception {
        ConnectionInitializerManager manager = initializerFor("postgresql");
        // Deep stubs make getMetaData() return a mock whose boolean answers default to false.
        Connection shipped = mock(Connection.class, RETURNS_DEEP_STUBS);
        manager.initConnection(shipped);
        verify(shipped).setAutoCommit(false);
        verify(shipped, never()).setTransactionIsolation(anyInt());

        // Replaces the singleton config with a mapping that sets only the isolation level. The
        // same manager now sets isolation and leaves auto-commit alone, so the manager reads the
        // mapping on each call, not once at init.
        XMLConfiguration isolationOnly = new XMLConfiguration();
        isolationOnly.load(new StringReader("<rdbmsMapping><connectionInitializer><isolationLevel>"
                + "TRANSACTION_SERIALIZABLE</isolationLevel></connectionInitializer></rdbmsMapping>"));
        ((XMLDatabaseStaticConfig) DatabaseStaticConfig.getInstance()).init(isolationOnly);
        Connection supports = mock(Connection.class, RETURNS_DEEP_STUBS);
        when(supports.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE)).thenReturn(true);
        manager.initConnection(supports);
        verify(supports).setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        verify(supports, never()).setAutoCommit(anyBoolean());
        // Nothing is stubbed here, so supportsTransactionIsolationLevel answers false and the
        // level is skipped.
        Connection refuses = mock(Connection.class, RETURNS_DEEP_STUBS);
        manager.initConnection(refuses);
        verify(refuses, never()).setTransactionIsolation(anyInt());
    }

    @Test
    public void oracleSessionSettingsThatFailAreSkippedQuietly() throws Exception {
        Connection connection = mock(Connection.class, RETURNS_DEEP_STUBS);
        Statement statement = mock(Statement.class);
        when(connection.createStatement()).thenReturn(statement);
        // Only the NLS_COMP statement throws; every other executeUpdate on the mock returns 0.
        when(statement.executeUpdate("ALTER SESSION SET NLS_COMP = ANSI")).thenThrow(new SQLException("refused"));
        initializerFor("oracle").initConnection(connection);
        verify(connection).setAutoCommit(false);
        // The later setting never runs, so the first failure ends the sequence without a commit.
        // It does not propagate, and the statement is still closed exactly once.
        verify(statement, never()).executeUpdate("ALTER SESSION SET OPTIMIZER_INDEX_COST_ADJ = 1");
        verify(connection, never()).commit();
        verify(statement, times(1)).close();
    }
}
