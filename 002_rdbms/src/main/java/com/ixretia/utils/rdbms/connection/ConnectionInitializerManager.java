/*
 * Delegates connection setup to an implementation chosen by init. With no class name it uses the
 * default implementation; otherwise it loads the named class and creates it through its
 * no-argument constructor. initConnection refuses to run until an init call has succeeded.
 */
package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionInitializerManager implements ConnectionInitializer {

    private boolean initialized = false;
    private String errorMessage;

    private ConnectionInitializer connectionInit = null;

    /**
     * Initializes connection initializer.
     * If connectionInitializerClassName is <code>null</code>default <code>ConnectionInitializer</code>
     * implementation is used.
     *
     * @param connectionInitializerClassName
     */
    public void init(String connectionInitializerClassName) throws RdbmsCoreException {
        // Cleared first, so a failed init leaves the manager unusable even if an earlier init
        // succeeded.
        initialized = false;

        // instantiate connection initializer
        if (connectionInitializerClassName == null) {
            connectionInit = new ConnectionInitializerDefault();
        } else {

            // Class.forName and newInstance need a public no-argument constructor; a class that is
            // not a ConnectionInitializer fails the cast with an unwrapped ClassCastException.
            try {
                // (re-)instantiate connection initializer
                connectionInit =
                        (ConnectionInitializer) Class.forName(connectionInitializerClassName).newInstance();
            } catch (ClassNotFoundException e) {
                // Each failure stores its message, so every later initConnection call reports the
                // same cause.
                errorMessage = RdbmsCoreBundle.getString("ERROR_12051_ComponentNotFound_P1",
                        connectionInitializerClassName);
                throw new RdbmsCoreException(errorMessage, e);
            } catch (InstantiationException e) {
                errorMessage = RdbmsCoreBundle.getString("ERROR_12052_ComponentInstantiation_P1",
                        connectionInitializerClassName);
                throw new RdbmsCoreException(errorMessage, e);
            } catch (IllegalAccessException e) {
                errorMessage = RdbmsCoreBundle.getString("ERROR_12053_ComponentIllegalAccess_P1",
                        connectionInitializerClassName);
                throw new RdbmsCoreException(errorMessage, e);
            }
        }

        initialized = true;
    }

    public void initConnection(Connection connection) throws SQLException, RdbmsCoreException {
        // Before any init call errorMessage is still null, so the exception then carries no
        // message.
        if (!initialized)
            throw new RdbmsCoreException(errorMessage);
        connectionInit.initConnection(connection);
    }

}
