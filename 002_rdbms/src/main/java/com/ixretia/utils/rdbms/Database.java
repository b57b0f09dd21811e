package com.ixretia.utils.rdbms;

import com.ixretia.utils.rdbms.config.ConnectionConfig;
import com.ixretia.utils.rdbms.config.ConnectionPoolConfig;
import com.ixretia.utils.rdbms.config.DatabaseStaticConfig;
import com.ixretia.utils.rdbms.config.ProviderPropertyConfig;
import com.ixretia.utils.rdbms.connection.ConnectionInitializer;
import com.ixretia.utils.rdbms.connection.ConnectionInitializerManager;
import com.ixretia.utils.rdbms.connection.ConnectionPool;
import com.ixretia.utils.rdbms.connection.ConnectionPoolImpl;
import com.ixretia.utils.rdbms.connection.DatabaseChangeListener;
import com.ixretia.utils.rdbms.connection.InitializingProvider;
import com.ixretia.utils.rdbms.connection.IsAlive;
import com.ixretia.utils.rdbms.connection.IsAliveManager;
import com.ixretia.utils.rdbms.connection.Provider;
import com.ixretia.utils.rdbms.connection.ProviderManager;
import com.ixretia.utils.rdbms.connection.Quoter;
import com.ixretia.utils.rdbms.connection.QuoterManager;
import com.ixretia.utils.rdbms.connection.TransactionManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Database class serves as the consolidated source of all information
 * about database usage.
 *
 */
public abstract class Database {

    // True when connection to database has been established, false otherwise
    protected boolean initialized = false;

    // Transaction manager
    protected TransactionManager transactionManager;

    // Connection pool
    protected ConnectionPool connectionPool;

    // Database provider manager
    protected ProviderManager providerManager;

    // Quoter manager
    protected QuoterManager quoter;

    // Connection initializer manager
    protected ConnectionInitializerManager connectionInitializer;

    // Database type
    protected String databaseType;

    // IsAlive manager
    protected IsAliveManager isAliveManager;

    // Database instance
    private static Database instance;

    /**
     * Get a singleton database instance.
     *
     * @return database instance
     */
    public static synchronized Database getInstance() {
        // The instance must be set through setInstance before first use. An uninitialized instance
        // is re-initialized on every call until init succeeds.
        if (instance == null || !instance.initialized) {
            if (instance == null) {
                throw new RuntimeException(RdbmsCoreBundle.getString("ERROR_12045_NotConfigured"));
            }

            // initialization failures are only logged, the instance is returned anyway
            try {
                // A failed init leaves initialized false, so callers may get an instance with no
                // connection pool and a transaction manager bound to null.
                instance.init();
            } catch (RdbmsCoreException e) {
            	log.error("", e);
            }
        }
        return instance;
    }

    /*
     * Set an instance for singleton
     */
    public static synchronized void setInstance(Database db) {
        // Null is ignored, so the current instance can never be cleared this way.
        if (db == null)
            return;

        if (db != instance) {
            // The previous instance is shut down before it is replaced, which destroys its pool.
            // Setting the same instance again does nothing.
            if (instance != null) {
                instance.shutdown();
            }

            instance = db;
        }


    }

    /**
     * Abstract constructor for Database.
     */
    protected Database() {
        // create managers
        this.quoter = new QuoterManager();
        this.connectionInitializer = new ConnectionInitializerManager();
        // The provider manager shares the connection initializer, so the initializer's later init
        // call also affects connections the provider creates.
        this.providerManager = new InitializingProvider(connectionInitializer);
        this.connectionPool = null;
        // The transaction manager exists from construction but has no pool until init wires one
        // in.
        this.transactionManager = new TransactionManager(null);
        this.isAliveManager = new IsAliveManager();
    }

    // Logger
    private static final Log log = LogFactory.getLog(Database.class.getName());

    // Constant for deciding how to handle datasource configuration
    public static final String IGNORE_DATASOURCE_CONFIG = "ixretia.database.datasource.config.ignore";

    /**
     * Initializes this Database instance.
     * <p>
     * It reads connection parameters from the configuration and wires the
     * database connection pool, providers and transaction manager.
     *
     * @exception RdbmsCoreException
     */
    protected synchronized void init() throws RdbmsCoreException {
        // mark this instance as invalid, wait for (re)initialisation of database connection
        initialized = false;

        // get config
    	ConnectionConfig config = ConnectionConfig.getInstance();
    	DatabaseStaticConfig staticConfig = DatabaseStaticConfig.getInstance();

        // read database type
        this.databaseType = config.getType();

        // shut down the connection pool if already running
        if (this.connectionPool != null) {
            // An existing pool is destroyed before anything else is read, so a failing re-init
            // leaves no pool at all. The transaction manager is unbound so it cannot hand out
            // connections from the destroyed pool.
            this.connectionPool.destroy();
            this.connectionPool = null;
            this.transactionManager.init(null, null);
        }

        // The type is needed as the key for every static mapping lookup below.
        if (this.databaseType == null) {
            log.debug("Missing provider configuration.");
            throw new RdbmsCoreException(RdbmsCoreBundle.getString(
                    "ERROR_12042_MissingElement_P1",
                    "database/type"));
        }

        // read provider properties
    	ProviderPropertyConfig provider = config.getProviderPropertyConfig();

        // read provider definition
    	DatabaseStaticConfig.InterfaceMapping interfaceMapping = staticConfig.getInterfaceMapping(
                this.databaseType, Provider.class.getName());

        if (interfaceMapping == null) {
            log.debug("Missing provider configuration.");
            throw new RdbmsCoreException(RdbmsCoreBundle.getString(
                    "ERROR_12044_MissingDbMapping_P1", Provider.class.getName()));
        }

        // set and initialize database providers manager
        String driverClassName = interfaceMapping.getClassName();
        DatabaseStaticConfig.UniversalProvider driver = staticConfig.getDriver(driverClassName);
        // A known universal driver supplies the JDBC driver class and URI pattern. Otherwise the
        // mapped class name itself is passed as the driver.
        if (driver != null) {
            this.providerManager.init(driver.getJDBC_driver(), driver.getURI_pattern(),
                    provider.getHostName(), provider.getPort(), provider.getDbName(),
                    provider.getUserName(), provider.getUserPassword());
        } else {
            this.providerManager.init(driverClassName,
                    provider.getHostName(), provider.getPort(), provider.getDbName(),
                    provider.getUserName(), provider.getUserPassword());
        }

        // set and initialize database connection initializer
        String connectionInitializerImpl = staticConfig.getDatabaseDependentBackendName(
                this.databaseType, ConnectionInitializer.class.getName());
        // This must run before the pool is created, because the pool opens connections through the
        // provider manager, which uses this initializer.
        this.connectionInitializer.init(connectionInitializerImpl);

        // read database connection pool config
        ConnectionPoolConfig poolConfig = config.getConnectionPoolConfig();
        if (poolConfig == null) {
            log.debug("Missing core pool config");
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12042_MissingElement_P1", "database/poolConfig"));
        }

        // create ConnectionPool
        ConnectionPoolImpl connectionPoolImpl = new ConnectionPoolImpl();

        // The pool is built from the provider manager, so providerManager.init must have run
        // first.
        connectionPoolImpl.init(this.providerManager,
                poolConfig.getDefaultPoolSize(),
                poolConfig.getMaxPoolSize(),
                poolConfig.getPoolCleaningInterval());

        // The field is set only after the pool init succeeds, so a failed pool init leaves the
        // field null.
        this.connectionPool = connectionPoolImpl;

        // read isAlive manager config
        String isAliveImpl = staticConfig.getDatabaseDependentBackendName(
                this.databaseType, IsAlive.class.getName());
        // The isAlive manager must be ready before the transaction manager gets it.
        this.isAliveManager.init(isAliveImpl);

        // initialize transaction manager
        this.transactionManager.init(connectionPool, this.isAliveManager);

        // read quoter config
        String quoterImpl
                = staticConfig.getDatabaseDependentBackendName(this.databaseType, Quoter.class.getName());

        // initialize quoter handler
        this.quoter.init(quoterImpl);

        //mark this instance as valid
        initialized = true;

        // notify listeners of database change
        notifyListeners();
    }

    /**
     * Close connection to database and put Database instance to invalid state.
     *
     */
    public synchronized void shutdown() {
        // mark this instance as invalid, wait for shutdown of database connection
        initialized = false;

        // shut down the connection pool if already running
        if (this.connectionPool != null) {
            // Shutdown is idempotent. A second call finds no pool and only unbinds the transaction
            // manager again.
            this.connectionPool.destroy();
            this.connectionPool = null;
        }
        // This runs even without a pool, so the transaction manager never keeps a reference to a
        // destroyed pool.
        this.transactionManager.init(null, null);
    }

    /**
     * Get the configured database type.
     *
     * @return database type name
     */
    public String getDatabaseType() {
        return this.databaseType;
    }

    /**
     * Get correct TransactionManager for access to database primitives.
     *
     * @return get transaction manager
     */
    public TransactionManager getTransactionManager() {
        return this.transactionManager;
    }

    /**
     * Get correct quoter manager.
     *
     * @return quoter manager
     */
    public Quoter getQuoter() {
        // This returns the manager, which delegates to the implementation chosen in init.
        return this.quoter;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners support implementation

    // list of connected listeners
    private ArrayList listeners = new ArrayList();

    /**
     * Subscribes a DatabaseChangeListener which will be notified when the database
     * has been (re)initialized.
     *
     * @param listener listener that will wait for reconnection
     */
    public synchronized void subscribe(DatabaseChangeListener listener) {
        if (listener == null) {
            return;
        }

        // Duplicates are not checked, so a listener subscribed twice is notified twice.
        this.listeners.add(listener);
    }

    /**
     * Unsubscribes a DatabaseChangeListener.
     *
     * @param listener listener that will wait for reconnection
     */
    public synchronized void unsubscribe(DatabaseChangeListener listener) {
        if (listener == null) {
            return;
        }

        // This removes only the first occurrence of a listener that was added more than once.
        this.listeners.remove(listener);
    }

    /**
     * Notify all subscribed listeners of a database change.
     * <p>
     * This method calls databaseChanged() method on every subscribed <code>DatabaseChangeListener</code>
     * instance.
     * <p>
     * This method is by default used only when the database has been (re)initialized.
     */
    protected synchronized void notifyListeners() {
        // Listeners run in order while this lock is held. An exception from one listener stops the
        // rest and propagates into init after initialized is already true.
        if (listeners != null) {
            for (int i = 0; i < this.listeners.size(); i++)
                ((DatabaseChangeListener) listeners.get(i)).databaseChanged();
        }
    }

    /**
     * Get correct database type name based on database product name (comming from meta data of connection).
     *
     * @param connection SQL connection to examine its meta data
     *
     * @return database type name
     * @throws RdbmsCoreException database type is not supported
     */
    protected String detectDatabaseType(Connection connection)
            throws RdbmsCoreException, SQLException {
        DatabaseStaticConfig staticConfig = DatabaseStaticConfig.getInstance();
        DatabaseMetaData metaData = connection.getMetaData();
        String productName = metaData.getDatabaseProductName();
        // A product name with no configured mapping yields null and is rejected below.
        String type = staticConfig.getProductType(productName);

        log.debug("productName=" + productName + ", type=" + type);
        if (type == null) {
            String message = RdbmsCoreBundle.getString("ERROR_12023_DatabaseType_P1", productName);
            log.warn(message);
            throw new RdbmsCoreException(message);
        }

        return type;
    }
}
