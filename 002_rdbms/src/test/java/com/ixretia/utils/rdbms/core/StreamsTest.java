/*
 * Checks two stream wrappers for the two things callers rely on: the reported length and the bytes
 * read back. Each wrapper is tested with sizes at and just past its limit, and
 * LengthAwareInputStream is also tested with a null source.
 */
package com.ixretia.utils.rdbms.core;

import static com.ixretia.utils.rdbms.TestDatabase.bytes;
import static com.ixretia.utils.rdbms.TestDatabase.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixretia.utils.rdbms.connection.CachedInputStream;

import org.junit.Test;

public class StreamsTest {

    @Test
    public void lengthAwareStreamKeepsLengthAndContentAtPageBoundaries() throws Exception {
        // The sizes are 0, exactly 8192 and one byte past it, so each of empty, full and spilling
        // over a page boundary is covered.
        for (int length : new int[] {0, 8192, 8193}) {
            LengthAwareInputStream in = new LengthAwareInputStream(bytes(length));
            assertEquals(length, in.getLength());
            assertArrayEquals(read(bytes(length)), read(in));
        }
        // A null source counts as empty: length 0, and the first read already returns -1.
        LengthAwareInputStream none = new LengthAwareInputStream(null);
        assertEquals(0, none.getLength());
        assertEquals(-1, none.read());
    }

    @Test
    public void cachedStreamKeepsLengthAndContentAroundItsMemoryLimit() throws Exception {
        // With a memory limit of 16, the sizes cover empty, exactly at the limit, and one byte
        // over.
        for (int length : new int[] {0, 16, 17}) {
            CachedInputStream in = new CachedInputStream(bytes(length), 16);
            assertEquals(length, in.getLength());
            assertArrayEquals(read(bytes(length)), read(in));
        }
    }
}
