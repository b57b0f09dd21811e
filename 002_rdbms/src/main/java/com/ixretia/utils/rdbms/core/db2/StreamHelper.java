/*
 * Binds and reads binary streams for DB2. A null input is bound as a SQL NULL of BLOB type. Any
 * other stream is wrapped in CachedInputStream, so its length is known before binding.
 */
package com.ixretia.utils.rdbms.core.db2;

import com.ixretia.utils.rdbms.connection.CachedInputStream;
import com.ixretia.utils.rdbms.core.StreamHelperDefault;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class StreamHelper extends StreamHelperDefault {

    @Override
    public long setStream(PreparedStatement pstmt, int n, InputStream data) throws SQLException, IOException {
        if (data == null) {
            pstmt.setNull(n, Types.BLOB);
            return 0;
        }

        CachedInputStream cached = new CachedInputStream(data);
        // The driver receives the length reported by the wrapper, and the same figure is returned
        // so callers learn how many bytes were bound.
        pstmt.setBinaryStream(n, cached, (int) cached.getLength());
        return cached.getLength();
    }

    @Override
    public InputStream getStream(ResultSet resultSet, int i, boolean isLazy) throws SQLException, IOException {
        InputStream in = super.getStream(resultSet, i, isLazy);
        return in == null ? null : new CachedInputStream(in);
    }
}
