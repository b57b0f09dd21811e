package com.ixretia.utils.rdbms.core;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database specific methods operating with streams.
 */
public interface StreamHelper {

    /**
     * Sets a stream.
     *
     * @param pstmt      the prepared statement
     * @param dataIndex  the column to set the parameter to
     * @param data       the stream
     * @return the length of the stored data
     * @throws SQLException    if a database access error occurs
     * @throws IOException     if input stream cannot be read
     */
    long setStream(PreparedStatement pstmt, int dataIndex, InputStream data)
            throws SQLException, IOException;

    /**
     * Gets stream.
     *
     * @param rs          ResultSet to read from
     * @param index       index of the column to retrieve the stream from
     * @param lengthAware whether the stream should be wrapped
     * @return InputStream containing the data or <code>null</code> if SQL NULL
     * @throws IOException  if some I/O problem occur
     * @throws SQLException if some error occurs
     */
    InputStream getStream(ResultSet rs, int index, boolean lengthAware)
            throws SQLException, IOException;
}
