/*
 * Holds one delegate Provider chosen at init time and forwards getConnection to it, refusing with
 * an RdbmsCoreException until an init call has finished. One init overload builds a
 * UniversalProvider from a driver class name and URI pattern. The other loads any Provider by
 * class name through reflection and passes connection settings only when it is a
 * ConfigurableProvider. Every public method is synchronized, so a connection request never sees a
 * half-built delegate.
 */
package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class of Provider implementation which use specific factory based on class name
 * to obtain JDBC connection. 
 * 
 */

public class ProviderManager implements Provider {
    private Provider provider = null;
	/**
	 * Cleared at the start of each init and set again only at its end, so a failed init leaves the
	 * manager refusing connections rather than using a partly configured delegate.
	 */
	private boolean initialized = false;
	/**
	 * Filled only when reflective loading fails; otherwise null, so getConnection before any init
	 * throws an exception with no message.
	 */
	private String errorMessage = null;
    
    private static final Log log = LogFactory.getLog("com.ixretia.utils.rdbms.core.ProviderManager");

    public ProviderManager() {
    }

    /**
     * Call delegate provider to obtain JDBC connection.
     */
    public synchronized Connection getConnection() throws SQLException, RdbmsCoreException {
    	if (!initialized)
    		throw new RdbmsCoreException(errorMessage);
        return provider.getConnection();
    }
    
    /**
     * Initializes delegate provider with specific string parameters.
     */
    public synchronized void init(String jdbcDriverClassName,
                                        String uriPattern,
	                                    String hostName,
	                                    int port,
	                                    String dbName,
	                                    String userName,
	                                    String userPassword) throws RdbmsCoreException {
		initialized = false;
        provider = new UniversalProvider(jdbcDriverClassName, uriPattern, null);
        ((UniversalProvider)provider).init(hostName, port, dbName, userName, userPassword);
        initialized = true;
    }
    
    public synchronized void init(String providerClassName, String hostName, int port, String dbName, String userName, String userPassword) throws RdbmsCoreException {
		try {
            initialized=false;
			// The class needs a public no-argument constructor; failing to find, build or access
			// it is logged and rethrown, while a class that is not a Provider raises a
			// ClassCastException that passes through unwrapped.
			provider = (Provider)Class.forName(providerClassName).newInstance();
            if (provider instanceof ConfigurableProvider) {
                ((ConfigurableProvider)provider).init(hostName, port, dbName, userName, userPassword);
            }
            initialized=true;
		} catch (ClassNotFoundException e) {
            errorMessage = RdbmsCoreBundle.getString("ERROR_12011_DriverNotFound_P1", providerClassName);
            log.error(errorMessage, e);
            throw new RdbmsCoreException(errorMessage, e);
		} catch (InstantiationException e) {
            errorMessage = RdbmsCoreBundle.getString("ERROR_12012_DriverInstantiation_P1", providerClassName);
            log.error(errorMessage, e);
            throw new RdbmsCoreException(errorMessage, e);
		} catch (IllegalAccessException e) {
            errorMessage = RdbmsCoreBundle.getString("ERROR_12013_DriverIllegalAccess_P1", providerClassName);
            log.error(errorMessage, e);
            throw new RdbmsCoreException(errorMessage, e);
        } 
	}
}
