package cyrerex;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered stream that reads through a buffer the caller supplies, so many short reads can
 * share one array instead of allocating a new one each time.
 */
public class ReusableBufferedInputStream extends BufferedInputStream {

	public ReusableBufferedInputStream(InputStream in, byte[] buffer) {
		// Reads in chunks of buffer.length; never share one array between two open streams.
		super(in, 1);
		buf = buffer;
	}
}
