/*
 * Forwards stream reads and writes to a helper chosen whenever databaseChanged fires: the
 * factory's database-dependent StreamHelper if one exists, else the StreamHelperDefault instance.
 * databaseChanged must run before setStream or getStream, because streamHelper starts null.
 */
package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.Handler;
import com.ixretia.utils.rdbms.HandlerFactory;
import com.ixretia.utils.rdbms.RdbmsCoreBundle;
import com.ixretia.utils.rdbms.RdbmsCoreException;
import com.ixretia.utils.rdbms.connection.DatabaseChangeListener;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages StreamHelper instances.
 */
public class StreamHelperManager extends Handler implements StreamHelper, DatabaseChangeListener {

    private static final Log log = LogFactory.getLog(StreamHelperManager.class.getName());

    private StreamHelper streamHelper = null;

    public void databaseChanged() {
        try {
            streamHelper = (StreamHelper) HandlerFactory.getDatabaseDependentInstance(StreamHelper.class.getName());
            if (streamHelper == null) {
                streamHelper = (StreamHelper) HandlerFactory.getInstance(StreamHelperDefault.class.getName());
            }
        } catch (RdbmsCoreException e) {
            log.error(RdbmsCoreBundle.getString("com.ixretia.utils.rdbms.core.StreamHelperManager.rdbmsException"), e);
        }
    }

    public long setStream(PreparedStatement pstmt, int dataIndex, InputStream data) throws SQLException, IOException {
        return streamHelper.setStream(pstmt, dataIndex, data);
    }

    /**
     * lengthAware is passed on unchanged; the default helper ignores it.
     */
    public InputStream getStream(ResultSet resultSet, int index, boolean lengthAware) throws SQLException, IOException {
        return streamHelper.getStream(resultSet, index, lengthAware);
    }
}
