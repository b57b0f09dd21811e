package com.ixretia.utils.rdbms;

import com.ixretia.utils.rdbms.config.DatabaseStaticConfig;
import com.ixretia.utils.rdbms.connection.DatabaseChangeListener;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Database-independent part of Handler component for storing instances of handlers and creating
 * them according to the configured interface mappings and the current database type.
 *
 */
public class HandlerFactory {

    // Logger
    private static final Log log = LogFactory.getLog(HandlerFactory.class.getName());

    // database singleton
    private static Database database;

    // Database static config
    private static DatabaseStaticConfig databaseStaticConfig;

    // hash map with correct handlers
    private static Map databaseHandlerMap = new HashMap(100);

    // flag indicating that the factory
    // has been initialized.
    private static boolean initialized = false;

    // if initialization of HandlerFactory failed,
    // this variable contains the text description
    // of problem cause
    private static String errorMessage;

    // initialize static state once when the class is loaded
    static {
        try {
            // A failure here is only logged. The factory stays uninitialized and every getInstance
            // call rethrows the stored message.
            init();
        } catch (RdbmsCoreException e) {
            log.error("", e);
        }
    }

    /**
     * Private constructor for handler factory component.
     */
    private HandlerFactory() throws RdbmsCoreException {
        init();
    }

    /**
     * Initialize static objects that are used for handlers factory.
     */
    private static void init() throws RdbmsCoreException {
        initialized = false;
        try {
            // Database.getInstance throws a RuntimeException when no instance was set. That is not
            // caught here and makes class initialization fail.
            database = Database.getInstance();
            databaseStaticConfig = DatabaseStaticConfig.getInstance();
        } catch (RdbmsCoreException e) {
            errorMessage = e.getMessage();
            throw e;
        }

        initialized = true;
    }

    /**
     * Get an instance for specified General Extension.
     * The interface name is used as an identifier to select correct implementation of the specified interface
     * from configuration file.
     * <p/>
     * Instances are cached, so repeated calls for the same implementation return the same handler.
     *
     * @param interfaceClassName Name of base interface for specified Extension
     *
     * @return some instance of handler for specified interface
     * @throws RdbmsCoreException Handler could not be created
     * @see Database#getInstance()
     */
    public static synchronized Handler getInstance(String interfaceClassName)
            throws RdbmsCoreException {
        if (!initialized) {
            // errorMessage may be null when the failure came from something other than
            // RdbmsCoreException.
            throw new RdbmsCoreException(errorMessage);
        }

        // Handler instances are cached by implementation class name.
        // The mapping configuration is registered on every call.

        String implClassName = interfaceClassName;
        try {

            // load file with mappings from database-independent interfaces to actual implementations
            // of these interfaces
            loadConfig(interfaceClassName);

            // Lookup uses the interface name. When nothing is mapped, the interface name is loaded
            // directly as the implementation.
            implClassName = databaseStaticConfig.getBackendName(interfaceClassName);

            if (implClassName == null) {
                implClassName = interfaceClassName;
            }

            Handler handler = (Handler) databaseHandlerMap.get(implClassName);

            if (handler == null) {
                log.debug("New instance of " + interfaceClassName + " : " + implClassName);
                handler = (Handler) Class.forName(implClassName).newInstance();
                handler.init();
                // Cached only once init succeeded, so a failed init is tried again on the next call.
                databaseHandlerMap.put(implClassName, handler);
                // a cached handler listening for database changes is subscribed
                // and notified once right away
                if (handler instanceof DatabaseChangeListener) {
                    // Cached handlers are subscribed so they get notified on every database
                    // re-init. They also get one immediate notification to catch up with the
                    // current state.
                    database.subscribe((DatabaseChangeListener) handler);
                    ((DatabaseChangeListener) handler).databaseChanged();
                }
            } else {
                log.debug("Instance of " + implClassName + " already exists.");
            }

            return handler;
        } catch (ClassNotFoundException e) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12051_ComponentNotFound_P1", implClassName), e);
        } catch (InstantiationException e) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12052_ComponentInstantiation_P1", implClassName), e);
        } catch (IllegalAccessException e) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12053_ComponentIllegalAccess_P1", implClassName), e);
        }
    }

    /**
     * Similar to <code>getInstance()</code> method except that the implementation is chosen
     * by the current database type and a new instance is created every time instead of using
     * cached instances.
     *
     * @param interfaceClassName Name of base interface for specified Extension
     *
     * @return some instance of handler for specified interface
     * @throws RdbmsCoreException Handler could not be created
     * @see Database#getInstance()
     */
    public static Handler getDatabaseDependentInstance(String interfaceClassName)
            throws RdbmsCoreException {
        if (!initialized) {
            throw new RdbmsCoreException(errorMessage);
        }

        // Unlike getInstance, this does not call loadConfig, so only mappings already registered
        // are visible. It is also unsynchronized and not cached, and new instances are never
        // subscribed as listeners.
        String implClassName = databaseStaticConfig.getDatabaseDependentBackendName(
                database.getDatabaseType(), interfaceClassName);

        if (implClassName == null) {
            implClassName = interfaceClassName;
        }

        try {
            Handler handler = (Handler) Class.forName(implClassName).newInstance();
            handler.init();
            return handler;
        } catch (ClassNotFoundException e) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12051_ComponentNotFound_P1", implClassName), e);
        } catch (InstantiationException e) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12052_ComponentInstantiation_P1", implClassName), e);
        } catch (IllegalAccessException e) {
            throw new RdbmsCoreException(RdbmsCoreBundle.getString("ERROR_12053_ComponentIllegalAccess_P1", implClassName), e);
        }
    }

    /**
     * Get current database singleton.
     *
     * @return current database singleton
     */
    public static Database getDatabase() {
        return database;
    }

    /**
     * Registers the mapping configuration visible from the class loader of the given interface.
     *
     * @param interfaceClassName name of the interface whose class loader is used
     *
     * @throws ClassNotFoundException, RdbmsCoreException
     */
    private static void loadConfig(String interfaceClassName) throws ClassNotFoundException, RdbmsCoreException {
        // The interface class must be loadable here. Otherwise a ClassNotFoundException surfaces
        // as ERROR_12051 naming the interface.
        ClassLoader classLoader = Class.forName(interfaceClassName).getClassLoader();
        databaseStaticConfig.registerConfigurationFrom(classLoader);
    }
}
