/*
 * Builds the singleton Database from a Spring transaction manager and DataSource. The constructor
 * prepares the XML static config, registers itself as the instance, creates Spring adapters for
 * the pool and transactions, then calls init. init opens one connection only to detect the
 * database type. It uses that type to pick the quoter and connection initializer implementations,
 * hands the DataSource to the pool, and notifies listeners once initialized is true again.
 */
package com.ixretia.utils.rdbms.impl;

import com.ixretia.utils.rdbms.Database;
import com.ixretia.utils.rdbms.RdbmsCoreException;
import com.ixretia.utils.rdbms.config.DatabaseStaticConfig;
import com.ixretia.utils.rdbms.config.XMLDatabaseStaticConfig;
import com.ixretia.utils.rdbms.connection.ConnectionInitializer;
import com.ixretia.utils.rdbms.connection.ConnectionPoolSpringAdapter;
import com.ixretia.utils.rdbms.connection.Quoter;
import com.ixretia.utils.rdbms.connection.TransactionManagerSpringAdapter;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Singleton database interface for xml defined configuration.
 *
 */
public class XmlConfigDatabase extends Database {
    private static final Log log = LogFactory.getLog(XmlConfigDatabase.class.getName());
    private DataSource dataSource;

    public XmlConfigDatabase(PlatformTransactionManager platformTransactionManager, DataSource dataSource,
            int transactionTimeout)
            throws RdbmsCoreException {
        // This must run before init(), which reads DatabaseStaticConfig.getInstance() to resolve
        // the database-dependent backends.
        XMLDatabaseStaticConfig.setUpInstance();

        setInstance(this);

        this.dataSource = dataSource;

        connectionPool = new ConnectionPoolSpringAdapter();
        // The transaction adapter gets the same pool instance that init() configures later, so
        // both share one pool.
        transactionManager = new TransactionManagerSpringAdapter(platformTransactionManager,
                connectionPool,
                transactionTimeout);
        init();
    }

    @Override
    protected synchronized void init() throws RdbmsCoreException {
        // Cleared while reinitializing and set again only after every backend is ready. A failing
        // type probe throws first and leaves it false.
        initialized = false; // unhook
        Connection connection = null;
        try {
            try {
                connection = dataSource.getConnection();
                // The connection only probes the type and is closed right away, even if detection
                // throws.
                databaseType = detectDatabaseType(connection);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        } catch (SQLException e) {
            log.error("SQLException", e);
            throw new RdbmsCoreException(e.getMessage(), e);
        }

        /*
         * Load database dependent sql queries from XML and initialize database dependent
         * module implementations.
         */
        DatabaseStaticConfig staticConfig = DatabaseStaticConfig.getInstance();

        // Quoter
        String quoterImpl = staticConfig.getDatabaseDependentBackendName(databaseType, Quoter.class.getName());
        quoter.init(quoterImpl);

        // Connection initializer
        String connectionInitializerImpl = staticConfig.getDatabaseDependentBackendName(databaseType,
                ConnectionInitializer.class.getName());
        connectionInitializer.init(connectionInitializerImpl);

        // Connection Pool
        ((ConnectionPoolSpringAdapter)connectionPool).init(dataSource, connectionInitializer);

        initialized = true;

        notifyListeners();
    }

    @Override
    public synchronized void shutdown() {
    }
}
