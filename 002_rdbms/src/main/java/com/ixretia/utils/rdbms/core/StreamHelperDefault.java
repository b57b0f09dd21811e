package com.ixretia.utils.rdbms.core;

import com.ixretia.utils.rdbms.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Default implementation of StreamHelper that uses the
 * setBinaryStream and getBinaryStream methods.
 */
public class StreamHelperDefault extends Handler implements StreamHelper {

    /**
     * Sets a binary stream.
     *
     * @param pstmt        the prepared statement
     * @param dataIndex    the column to set the parameter to
     * @param data         the stream
     * @return the length of the stored data
     * @throws IOException   - if input stream cannot be read
     * @throws SQLException  - if a database access error occurs
     */
    public long setStream(PreparedStatement pstmt, int dataIndex, InputStream data) throws SQLException, IOException {
        // A null stream is stored as SQL NULL of type BLOB and reported as length 0.
        if (data == null) {
            pstmt.setNull(dataIndex, Types.BLOB);
            return 0;
        } else {
            // The wrapper supplies the length that setBinaryStream needs up front, and the same
            // value is returned.
            LengthAwareInputStream stream = new LengthAwareInputStream(data);
            pstmt.setBinaryStream(dataIndex, stream, stream.getLength());
            return stream.getLength();
        }
    }

    /**
     * The lengthAware flag is ignored here; SQL NULL is returned as null, whatever the driver
     * gave.
     */
    public InputStream getStream(ResultSet resultSet, int index, boolean lengthAware) throws SQLException, IOException {
        InputStream is = resultSet.getBinaryStream(index);
        if (resultSet.wasNull()) {
            is = null;
        }
        return is;
    }
}
