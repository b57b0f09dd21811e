/*
 * Copies a source stream completely at construction, closes the source, and then replays its bytes
 * one at a time. The first bytes go into a byte array of the chosen capacity, and whatever is left
 * goes into a temporary file that is read back through a buffered file stream. read() serves the
 * array first and then the file. It closes itself at end of data, which deletes the file.
 * getLength reports the total size, known from construction.
 */
package com.ixretia.utils.rdbms.connection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that caches the whole content of another stream, first in
 * memory and, beyond the in-memory limit, in a temporary file.
 *
 */
public class CachedInputStream extends InputStream {
    /**
     * Default array capacity in bytes. A source shorter than this stays wholly in memory; one of
     * exactly this size still gets an empty temporary file, because a full array is taken to mean
     * more data may follow.
     */
    public static final int DEFAULT_IN_MEMORY_CACHE_MAXIMUM = 32768;

    private byte[] inMemoryCache;
    private int inMemoryCacheFilled = 0;
    private File cacheFile;
    private InputStream inFileCache;
    private long length;

    /**
     * Index of the next array byte to return; once it reaches inMemoryCacheFilled, reads move on
     * to the file.
     */
    private int position = 0;

    public CachedInputStream(final InputStream is) throws IOException {
        this(is, DEFAULT_IN_MEMORY_CACHE_MAXIMUM);
    }

    public CachedInputStream(final InputStream is, final int inMemoryCacheMaximum)
            throws IOException {
        try {
            if (read2Memory(is, inMemoryCacheMaximum)) {
                // There are some more data in the stream
                // Read it into temporary file
                read2TempFile(is);
            }
        } finally {
            is.close();
        }

        // Total size is the array fill plus the file size; for example, a 40000-byte source with
        // the default limit gives 32768 + 7232.
        length = inMemoryCacheFilled;
        if (cacheFile != null) {
            length += cacheFile.length();
        }
    }

    /**
     *
     * @param is
     * @param cacheMaximum
     * @return   <CODE>true</CODE> if there are still some data to be read from
     *           the {@link java.io.InputStream}
     * @throws IOException
     */
    private boolean read2Memory(final InputStream is, final int cacheMaximum)
                throws IOException {
        inMemoryCache = new byte[cacheMaximum];
        int toFill = cacheMaximum;
        // Loops because a read may return fewer bytes than asked. It stops at end of stream, or as
        // soon as the array is full without probing for more, so a full array returns true.
        int count = is.read(inMemoryCache, inMemoryCacheFilled, toFill);
        while (count != -1) {
            inMemoryCacheFilled += count;
            toFill -= count;
            if (toFill == 0) {
                break;
            }
            count = is.read(inMemoryCache, inMemoryCacheFilled, toFill);
        }

        return count != -1;
    }

    private void read2TempFile(final InputStream is) throws IOException {
        final File tempDir = getTempDir();
        cacheFile = File.createTempFile("stream", null, tempDir);
        // Deleted at JVM exit as a backstop; close deletes it earlier, once the stream is read to
        // its end or closed.
        cacheFile.deleteOnExit();

        BufferedOutputStream output = null;

        try {
            output = new BufferedOutputStream(new FileOutputStream(cacheFile));
            final byte[] buffer = new byte[2048];

            int count = is.read(buffer);
            while (count != -1) {
                output.write(buffer, 0, count);
                count = is.read(buffer);
            }
        } finally {
            if (output != null)
                output.close();
        }

        // Opened only after the writer is closed, so every byte has been flushed to the file
        // before reading starts.
        inFileCache = new BufferedInputStream(new FileInputStream(cacheFile));
    }

    /**
     * Find the temporary directory.
     */
    private File getTempDir() {
        // "java.io.tmpdir" is set by JVM
        final String sysPropVal = System.getProperty("java.io.tmpdir");
        // A missing or blank property gives null, which createTempFile takes as the platform
        // default temporary directory.
        if (sysPropVal != null && !sysPropVal.trim().equals("")) {
            return new File(sysPropVal);
        } else {
            return null;
        }
    }

    public int read() throws IOException {
        int result;

        if (position < inMemoryCacheFilled) {
            // Masking turns a signed byte into 0..255, so a stored byte -1 reads as 255 and is not
            // mistaken for end of stream.
            result = inMemoryCache[position] & 0xFF;
            position++;
        } else {
            result = inFileCache == null ? -1 : inFileCache.read();

            // End of the file part, or having no file at all, releases the file handle and deletes
            // the file; later reads past the array then return -1.
            if (result == -1) {
                close();
            }
        }

        return result;
    }

    public void close() throws IOException {
        if (inFileCache != null) {
            inFileCache.close();
            inFileCache = null;
        }

        if (cacheFile != null) {
            cacheFile.delete();
            cacheFile = null;
        }
    }

    public long getLength() {
        return length;
    }
}
