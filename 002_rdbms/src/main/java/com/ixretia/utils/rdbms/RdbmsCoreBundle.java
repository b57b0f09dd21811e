package com.ixretia.utils.rdbms;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the library: the text for a key comes from RdbmsCoreBundle.properties beside this
 * class, and {0}, {1}, ... in it are replaced by the parameters.
 */
public class RdbmsCoreBundle {

    /**
     * Loaded once with the class; a missing properties file makes the first use of the class fail.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(RdbmsCoreBundle.class.getName());

    private RdbmsCoreBundle() {}

    /**
     * An unknown key throws MissingResourceException.
     */
    public static String getString(String key, Object... params) {
        return MessageFormat.format(bundle.getString(key), params);
    }
}
