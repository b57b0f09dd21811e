/*
 * Fills the shared database tables from every resource named rdbmsMapping.xml found through a set
 * of class loaders, parsing each with Apache Commons XMLConfiguration. The constructor runs a full
 * load. init() clears the tables and rereads every registered loader, while
 * registerConfigurationFrom reads only a loader it has not seen before. Each file is merged in
 * turn: for a repeated key a later file replaces an earlier one, per-type mappings combine,
 * product patterns accumulate, and the connection initializer comes from the last file read.
 */
package com.ixretia.utils.rdbms.config;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLDatabaseStaticConfig extends DatabaseStaticConfig {

	public static final String RDBMS_CONFIG_LOCATION_KEY = "ixretia.database.handler.config.location";

	private final static Log log = LogFactory.getLog("com.ixretia.utils.rdbms.config.DatabaseStaticConfig");

	/**
	 * Builds only when no instance exists. Because the constructor loads at once, a missing or
	 * unreadable mapping surfaces here as RdbmsCoreException.
	 */
	public static synchronized void setUpInstance() throws RdbmsCoreException {
		if (instance == null) {
			instance = new XMLDatabaseStaticConfig();
		}
	}

	protected XMLDatabaseStaticConfig() throws RdbmsCoreException {
		init();
	}

	
	/**
	 * The loader of this class is added to the set, so it is read on every reload. HashSet
	 * iteration has no fixed order, so when two loaders supply the same key, registration order
	 * does not decide which one wins.
	 */
	public void init() throws RdbmsCoreException {
		clean();
		registeredClassLoaders.add(getClass().getClassLoader());
		for (Iterator iterator = registeredClassLoaders.iterator(); iterator
			.hasNext();) {
			ClassLoader classLoader = (ClassLoader) iterator.next();
			init(classLoader);
		}
	}

	private HashSet registeredClassLoaders = new HashSet();

	@Override
	public void registerConfigurationFrom(ClassLoader classLoader)
		throws RdbmsCoreException {
		// add returns false for a loader already in the set, so each loader is read only once
		// until init() rereads them all.
		if (registeredClassLoaders.add(classLoader)) {
			init(classLoader);
		}
	}
	
	protected void init(ClassLoader classLoader) throws RdbmsCoreException { 
		try {
			Enumeration resources = classLoader
				.getResources("rdbmsMapping.xml");
			while (resources.hasMoreElements()) {
				URL resourceURL = (URL) resources.nextElement();
				init(new XMLConfiguration(resourceURL));
			}
		} catch (IOException e) {
			String msg = RdbmsCoreBundle
				.getString("ERROR_12041_NoConfiguration");
			log.error(msg, e);
			throw new RdbmsCoreException(msg);
		} catch (ConfigurationException e) {
			String msg = RdbmsCoreBundle
				.getString("ERROR_12041_NoConfiguration");
			log.error(msg, e);
			throw new RdbmsCoreException(msg);
		}
	}

	public void init(XMLConfiguration config) throws RdbmsCoreException  {
		final String UNIVERSAL_DRIVERS_KEY = "drivers";
        final String UNIVERSAL_DRIVER_KEY = UNIVERSAL_DRIVERS_KEY + "."
				+ "universalDriver";
		// The driver count comes from the name attributes found. Drivers are stored by name, so a
		// repeated name keeps the last one.
		final List universalDriversNames = config.getList(UNIVERSAL_DRIVER_KEY
				+ "[@name]");
		if (universalDriversNames != null) {
			for (int i = 0; i < universalDriversNames.size(); i++) {
				UniversalProvider driver = new UniversalProvider();
				driver.name = config.getString(UNIVERSAL_DRIVER_KEY + "(" + i
						+ ")" + "[@name]");
				driver.JDBC_driver = config.getString(UNIVERSAL_DRIVER_KEY
						+ "(" + i + ")." + "JDBC_driver");
				driver.URI_pattern = config.getString(UNIVERSAL_DRIVER_KEY
						+ "(" + i + ")." + "URI_pattern");
				universalDrivers.put(driver.name, driver);
			}
		}

		final String MAPPING_KEY = "backendMapping";
		final String INTERFACE_MAPPING_KEY = "interfaceMapping";
		List databaseMappingTypes = config.getList(MAPPING_KEY + "."
				+ INTERFACE_MAPPING_KEY);
		if (databaseMappingTypes != null) {
			final List interfaceMappings = config.getList(MAPPING_KEY + "."
					+ INTERFACE_MAPPING_KEY + "[@interfaceName]");
			for (int i = 0; i < interfaceMappings.size(); i++) {
				InterfaceMapping interfaceMapping = new InterfaceMapping();
				interfaceMapping.interfaceName = config.getString(MAPPING_KEY
						+ "." + INTERFACE_MAPPING_KEY + "(" + i + ")"
						+ "[@interfaceName]");
				interfaceMapping.className = config.getString(MAPPING_KEY + "."
						+ INTERFACE_MAPPING_KEY + "(" + i + ")"
						+ "[@className]");
				backendMapping.put(interfaceMapping.interfaceName,
						interfaceMapping);
			}
		}

		
		final String DATABASE_MAPPINGS_KEY = "databaseMappings";
		final String DATABASE_MAPPING_KEY = DATABASE_MAPPINGS_KEY
				+ "." + "databaseMapping";
		databaseMappingTypes = config.getList(DATABASE_MAPPING_KEY
				+ "[@type]");
		if (databaseMappingTypes != null) {
			for (int i = 0; i < databaseMappingTypes.size(); i++) {
				String typeOfMapping = config.getString(DATABASE_MAPPING_KEY
						+ "(" + i + ")" + "[@type]");
				// An existing mapping for the same type is reused, so several databaseMapping
				// elements with one type, in this file or an earlier one, add to a single table.
				DatabaseMapping databaseMapping = (DatabaseMapping) databaseMappings
						.get(typeOfMapping);
				if (databaseMapping == null) {
					databaseMapping = new DatabaseMapping();
					databaseMapping.type = typeOfMapping;
					databaseMappings.put(databaseMapping.type, databaseMapping);
				}

				List interfaceMappings = config
						.getList(DATABASE_MAPPING_KEY + "(" + i + ")."
								+ INTERFACE_MAPPING_KEY
								+ "[@interfaceName]");
				for (int j = 0; j < interfaceMappings.size(); j++) {
					InterfaceMapping interfaceMapping = new InterfaceMapping();
					interfaceMapping.interfaceName = config
							.getString(DATABASE_MAPPING_KEY + "(" + i + ")."
									+ INTERFACE_MAPPING_KEY + "(" + j + ")"
									+ "[@interfaceName]");
					interfaceMapping.className = config
							.getString(DATABASE_MAPPING_KEY + "(" + i + ")."
									+ INTERFACE_MAPPING_KEY + "(" + j + ")"
									+ "[@className]");
					databaseMapping.interfaceMapping.put(
							interfaceMapping.interfaceName, interfaceMapping);
				}

			}
		}

		final String CONNECTION_INITIALIZER_KEY = "connectionInitializer";
		final String ISOLATION_LEVEL_KEY = CONNECTION_INITIALIZER_KEY 
		+ "." + "isolationLevel";
		final String AUTOCOMMIT_KEY = CONNECTION_INITIALIZER_KEY
				+ "." + "autocommit";

		String isolationLevel = config.getString(ISOLATION_LEVEL_KEY);
		String autocommit = config.getString(AUTOCOMMIT_KEY);
		// A new initializer is made for every file, even one without a connectionInitializer
		// section; in that case both values become null.
		connectionInitializer = new ConnectionInitializer();
		connectionInitializer.isolationLevel = getIsolationLevel(isolationLevel);
		connectionInitializer.autocommit = getBoolean(autocommit);

		final String PRODUCT_ALIAS_MAPPINGS_KEY = "databaseTypeMappings";
		final String PRODUCT_ALIAS_MAPPING_KEY = "databaseTypeMapping";
		// Entries are appended, never replaced, so getProductType tries patterns from earlier
		// files first. The count comes from the type attributes.
		List aliasMappings = config.getList(PRODUCT_ALIAS_MAPPINGS_KEY + "."
				+ PRODUCT_ALIAS_MAPPING_KEY);
		if (aliasMappings != null) {
			final List interfaceMappings = config.getList(PRODUCT_ALIAS_MAPPINGS_KEY + "."
					+ PRODUCT_ALIAS_MAPPING_KEY + "[@type]");
			for (int i = 0; i < interfaceMappings.size(); i++) {
				ProductTypeMapping mapping = new ProductTypeMapping();
				mapping.product = config.getString(PRODUCT_ALIAS_MAPPINGS_KEY + "."
						+ PRODUCT_ALIAS_MAPPING_KEY + "(" + i + ")"
						+ "[@productName]");
				mapping.alias = config.getString(PRODUCT_ALIAS_MAPPINGS_KEY + "."
						+ PRODUCT_ALIAS_MAPPING_KEY + "(" + i + ")"
						+ "[@type]");
				productTypeMapping.add(mapping);
			}
		}
    }

    /**
     * Only the exact text "true" gives TRUE, so "TRUE" or "yes" give FALSE. A missing value stays
     * null, which keeps unset apart from false.
     */
    private Boolean getBoolean(String bool) {
        if (bool == null) {
            return null;
        }
        return bool.equals("true") ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Maps a name such as "TRANSACTION_READ_COMMITTED" to the matching java.sql.Connection code.
     * The comparison is exact and case-sensitive, and any other text returns null, the same as a
     * missing value.
     */
    private Integer getIsolationLevel(String isolationLevel) {
        if (isolationLevel == null) {
            return null;
        }
        if (isolationLevel.equals(ConnectionInitializer.TRANSACTION_NONE)) {
            return new Integer(Connection.TRANSACTION_NONE);
        } else if (isolationLevel
				.equals(ConnectionInitializer.TRANSACTION_READ_UNCOMMITTED)) {
			return new Integer(Connection.TRANSACTION_READ_UNCOMMITTED);
		} else if (isolationLevel
				.equals(ConnectionInitializer.TRANSACTION_READ_COMMITTED)) {
			return new Integer(Connection.TRANSACTION_READ_COMMITTED);
		} else if (isolationLevel
				.equals(ConnectionInitializer.TRANSACTION_REPEATABLE_READ)) {
			return new Integer(Connection.TRANSACTION_REPEATABLE_READ);
		} else if (isolationLevel
				.equals(ConnectionInitializer.TRANSACTION_SERIALIZABLE)) {
			return new Integer(Connection.TRANSACTION_SERIALIZABLE);
		}
        return null;
    }

}
