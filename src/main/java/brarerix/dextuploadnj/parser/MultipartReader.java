package brarerix.dextuploadnj.parser;

import java.io.Closeable;
import java.nio.ByteBuffer;

/**
 * Reads a multipart body in pieces: a line up to its CRLF, or data up to the next boundary.
 */
public interface MultipartReader extends Closeable {
	/**
	 * True once the body is read and nothing is left in the cache.
	 */
	boolean isEnd();

	/**
	 * Moves bytes to output up to and including a CRLF; true when the CRLF was reached.
	 */
	boolean readByCRLF(ByteBuffer output);

	/**
	 * Moves bytes to output up to the next boundary, which is consumed and not written; true when
	 * the boundary was reached.
	 */
	boolean readByBoundary(ByteBuffer output);

	/**
	 * Discards every byte left in the stream.
	 */
	void flush();
}
