package com.ixretia.utils.rdbms.connection;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extension of org.apache.commons.dbcp.BasicDataSource
 * which allows to add additional database dependent properties.
 *
 */
public class BasicDataSource extends org.apache.commons.dbcp.BasicDataSource {
    private static final Log log = LogFactory.getLog(BasicDataSource.class.getName());

    /**
     * Adds database dependent properties to the connections driver.
     * <p/>
     * Example of databaseDependentProperties configuration:
     * <pre><code>
     * ...
     * &lt;bean id="dataSource" class="com.ixretia.utils.rdbms.connection.BasicDataSource"
     * destroy-method="close"&gt;
     * ...
     *  &lt;property name="connectionProperties"&gt;
     *    &lt;map&gt;
     *       &lt;entry key="com.microsoft.jdbc.sqlserver.SQLServerDriver"&gt;
     *         &lt;map&gt;
     *           &lt;entry key="lastUpdateCount" value="false"/&gt;
     *           &lt;entry key="responseBuffering" value="adaptive"/&gt;
     *           &lt;entry key="selectMethod" value="cursor"/&gt;
     *           &lt;entry key="sendStringParametersAsUnicode" value="false"/&gt;
     *         &lt;/map&gt;
     *        &lt;/entry&gt;
     *     &lt;/map&gt;
     *   &lt;/property&gt;
     * ...
     * &lt;/bean&gt;
     * ...
     * </code></pre>
     *
     * @param databaseDependentProperties map of database dependent properties. May be empty.
     */
    public void setConnectionProperties(Map databaseDependentProperties) {
        // Only the inner map keyed by the configured driver class name is applied; entries for
        // other drivers are ignored, so the driver class name must be set before this setter runs.
        if (databaseDependentProperties != null) {
            String driverClassName = getDriverClassName();
            log.debug("DriverClassName=" + driverClassName);
            Object o = databaseDependentProperties.get(driverClassName);
            // A value that is not a Map is ignored. Keys and values of the inner map are cast to
            // String, so any other type fails with ClassCastException.
            if ((o != null) && (o instanceof Map)) {
                Map properties = (Map)o;
                Iterator keys = properties.keySet().iterator();

                while (keys.hasNext()) {
                    String key = (String)keys.next();
                    String value = (String)properties.get(key);
                    log.debug("DriverProperty: name='" + key + "', value='"
                            + value + "'");
                    // Each entry is added as its own connection property, so an empty inner map
                    // adds nothing and existing properties are kept.
                    addConnectionProperty(key, value);
                }
            }
        }
    }
}
