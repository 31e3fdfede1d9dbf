// Stand-in for the temp file helper of the web import module the parsers were written against,
// which no registry serves.
package com.zoho.web.webimport;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public final class ZWebFileUtil {

	private static final AtomicLong COUNTER = new AtomicLong();

	private ZWebFileUtil() {
	}

	/** Creates an empty temp file in the directory, making the directory when it is missing. */
	public static File createTempFile(String prefix, String suffix, String directory) throws IOException {
		File folder = new File(directory);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Unable to create the directory " + folder.getAbsolutePath());
		}
		return File.createTempFile(prefix, suffix, folder);
	}

	/** A number that grows with each call, so names made in the same millisecond differ. */
	public static long getCounter() {
		return COUNTER.incrementAndGet();
	}
}
