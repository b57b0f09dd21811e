package com.ixretia.utils.rdbms.core.oracle;

import com.ixretia.utils.rdbms.connection.ConnectionHelper;
import com.ixretia.utils.rdbms.connection.ConnectionMonitor;
import com.ixretia.utils.rdbms.core.StreamHelperDefault;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.sql.BLOB;

public class StreamHelper extends StreamHelperDefault {
    /**
     * Bytes copied into the temporary BLOB per read.
     */
    public static final int PAGE_SIZE = 32000;

    @Override
    public long setStream(PreparedStatement pstmt, int n, InputStream data) throws SQLException, IOException {
        if (data == null) {
            pstmt.setNull(n, Types.BLOB);
            return 0;
        }

        // Temporary BLOB creation needs the native Oracle connection, not the monitor wrapper.
        ConnectionMonitor connection = getConnection();
        Connection rawConn = connection.getUnderliedConnection();

        // Unwrap raw JDBC connection to use OracleConnection methods for writing
        rawConn = ConnectionHelper.getNativeConnection(rawConn);

        // Use temporary BLOBs - deleted on connection close.
        // Alternatively we could use PERMANENT BLOBs, for performance reasons,
        // but this would require to delete them explicitly.
        BLOB blob = BLOB.createTemporary(rawConn, true, BLOB.DURATION_SESSION);

        // BLOB offsets are 1-based: after reads of 32000 and 500 bytes the next write position is
        // 32501.
        long pos = 1;
        byte[] buf = new byte[PAGE_SIZE];
        for (int i = data.read(buf); i != -1; i = data.read(buf)) {
            // Only the i bytes actually read are written, so a short final read does not copy
            // stale buffer bytes.
            blob.setBytes(pos, buf, 0, i);
            pos += i;
        }

        pstmt.setBlob(n, blob);
        // The length is taken from the BLOB itself, giving 0 for an empty stream.
        return blob.length();
    }

    @Override
    public InputStream getStream(ResultSet rs, int n, boolean lazyLoad) throws SQLException, IOException {
        // Unwrap raw JDBC result set to use oracle.sql.BLOB methods for reading
        rs = ConnectionHelper.getNativeResultSet(rs);

        Blob blob = rs.getBlob(n); // Raw, unwrapped BLOBs don't like convenient Oracle methods...
        // Both a null Blob and a SQL NULL column give null rather than a stream.
        if (blob != null && !rs.wasNull()) {
            return blob.getBinaryStream(); // ... so, go back to plain old JDBC methods.
        } else {
            return null;
        }
    }
}
