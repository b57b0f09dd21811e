/*
 * Opens JDBC connections for a driver class and URI pattern given at construction. init passes the
 * server and login details to the parent class and loads the driver class once, so it must run
 * before getConnection. getConnection fills the placeholders in the pattern and collects driver
 * properties from prefixed system properties, the login and the character set. It then hands the
 * URI and properties to DriverManager.
 */
package com.ixretia.utils.rdbms.connection;

import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UniversalProvider extends ConfigurableProvider {

	/** Logging channel for this class */
	private static final Log log = LogFactory.getLog(
			"com.ixretia.utils.rdbms.core.UniversalProvider");

	/**
	 * System property keys that start with this prefix go to the driver with the prefix removed,
	 * so PROPERTY_PREFIX + "ssl" reaches the driver as "ssl".
	 */
	public static final String PROPERTY_PREFIX =
			"com.ixretia.utils.rdbms.core.UniversalProvider.";

	private String jdbcDriverClassName = null;
	private String uriPattern = null;
	private String charSet = null;

	/**
	 * Only checked against null, so the driver class is looked up at most once per instance.
	 */
	private Object jdbcDriver = null;

	public UniversalProvider(String jdbcDriverClassName,
			String uriPattern, String charSet) {
		this.jdbcDriverClassName = jdbcDriverClassName;
		this.uriPattern = uriPattern;
		this.charSet = charSet;
	}

	/**
	 * Initialize connections to database
	 */
	public synchronized void init(String hostName, int port, String dbName,
			String user, String password) throws RdbmsCoreException {
		super.init(hostName, port, dbName, user, password);
		try {
			// Repeated init calls skip the lookup once a class is held, and init is synchronized,
			// so the check and the load happen together.
			if (jdbcDriver == null) {
				jdbcDriver = Class.forName(jdbcDriverClassName);
			}
		} catch (ClassNotFoundException e) {
			String message = RdbmsCoreBundle.getString("ERROR_12001_JdbcDriverNotFound_P2",
					new String[]{"", jdbcDriverClassName});
			log.error(message, e);
			throw new RdbmsCoreException(message, e);
		}
	}

	/**
	 * Obtain a new connection to database
	 */
	public Connection getConnection() throws SQLException {
		String uri = uriPattern;

		uri = replace(uri, "${hostname}", hostName);
		uri = replace(uri, "${port}", "" + port);
		uri = replace(uri, "${dbName}", dbName);
		uri = replace(uri, "${userName}", user);
		uri = replace(uri, "${userPassword}", password);

		// Logs the raw pattern with only the password placeholder masked, never the filled URI.
		log.debug(replace(uriPattern, "${userPassword}", "****") + " user:" + user);

		Properties properties = new Properties();
		Properties sysprops = System.getProperties();
		for (Enumeration keys = sysprops.keys();
				keys.hasMoreElements(); ) {
			String key = (String)keys.nextElement();
			if (key.startsWith(PROPERTY_PREFIX)) {
				properties.put(key.substring(PROPERTY_PREFIX.length()),
						sysprops.get(key));
			}
		}
		// User and password are put after the system properties, so they replace any entries of
		// the same name.
		if (user != null) {
			properties.put("user", user);
		}
		if (password != null) {
			properties.put("password", password);
		}
		if (charSet != null) {
			properties.put("charSet", charSet);
		} else {
			properties.put("charSet", "UTF8");
		}

		return DriverManager.getConnection(uri, properties);
	}

	/**
	 * Replaces every occurrence of <code>oldString</code> in <code>s</code>
	 * with <code>newString</code>; a <code>null</code> replacement counts as empty.
	 */
	private String replace(String s, String oldString, String newString) {
		if (s == null || oldString == null) {
			return s;
		}
		if (newString == null) {
			newString = "";
		}
		int i = s.indexOf(oldString);
		while (i != -1) {
			s = s.substring(0, i) + newString + s.substring(i + oldString.length());
			// The search restarts after the inserted text, so replacing "a" with "aa" in "a" gives
			// "aa" and then stops.
			i = s.indexOf(oldString, i + newString.length());
		}
		return s;
	}
}
