package com.ixretia.utils.rdbms.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Read an input stream and remember its length.
 * It can imply some overhead when reading big streams because of reading
 * whole stream to memory.
 * Streams are read with chunks of {@link #PAGE_LENGTH} bytes.
 */
public class LengthAwareInputStream extends InputStream {

	/**
	 * length of one page (in bytes)
	 */
	private final static int PAGE_LENGTH = 8192;
	/**
	 * stores indexed stream data
	 */
	private ArrayList<byte[]> pages = new ArrayList<byte[]>();
	/**
	 * current page
	 */
	private byte[] currentPage = null;
	/**
	 * index of current page
	 */
	private int currentPageIndex = 0;
	/**
	 * current position within current page
	 */
	private int currentPositionInPage = 0;
	/**
	 * length of data stored in last page
	 */
	private int lastPageLength;

	/**
	 * Reads the whole given stream into memory and closes it.
	 * @param is stream to read; <code>null</code> gives an empty stream
	 * @throws java.io.IOException when reading fails
	 */
	public LengthAwareInputStream(InputStream is) throws IOException {
		// A null stream leaves no pages and currentPage null, so read() returns -1 and getLength()
		// returns 0.
		if(null != is) {
			try {
				int read = 0, fullnessIndex;
				do {
					byte[] array = new byte[PAGE_LENGTH];
					pages.add(array);
					// A short read does not end the page. Pages keep being added until -1 is read, so
					// the last page is the one where that happened, and it may be empty.
					for(fullnessIndex = 0; fullnessIndex < PAGE_LENGTH; fullnessIndex += read) {
						read = is.read(array, fullnessIndex, PAGE_LENGTH -
								fullnessIndex);
						if(-1 == read) {
							// no more data
							break;
						}
					}
				} while(-1 != read);
				// Example: 10000 bytes give two pages and 1808 here; exactly 8192 bytes give a second,
				// empty page and 0.
				lastPageLength = fullnessIndex;
				currentPage = pages.get(0);
			} finally {
				is.close();
			}
		}
	}

	public int read() throws IOException {
		if (null == currentPage) {
			return -1;
		}
		if (currentPositionInPage >= PAGE_LENGTH) {
			currentPageIndex++;
			currentPositionInPage = 0;
			if (currentPageIndex >= pages.size()) {
				currentPage = null;
				return -1;
			}
			currentPage = pages.get(currentPageIndex);
		}
		if (currentPageIndex == pages.size() - 1 && currentPositionInPage >= lastPageLength) {
			return -1;
		}
		// Masking maps bytes to 0..255, so only the end of data returns -1.
		return currentPage[currentPositionInPage++] & 0xFF;
	}

	/**
	 * @return total number of bytes read from the original stream
	 */
	public int getLength() {
		int pageCount = pages.size();
		if (0 == pageCount) {
			return 0;
		}
		// Example: two pages with lastPageLength 1808 give 8192 + 1808 = 10000.
		return (pageCount - 1) * PAGE_LENGTH + (lastPageLength < 0 ? 0 : lastPageLength);
	}
}
