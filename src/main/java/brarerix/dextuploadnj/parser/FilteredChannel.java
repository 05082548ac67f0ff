package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.MultipartItem;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A link in the chain of upload filters that checks a file part's data before the last link
 * writes it to the temp file.
 */
interface FilteredChannel {
	/**
	 * Starts a new file item that is written to channel.
	 */
	void setFileChannel(FileChannel channel, MultipartItem item);

	/**
	 * The size of the current item as written; 0 when the item is filtered.
	 */
	long getFileSize();

	/**
	 * Checks the data and passes it on, or drops it or throws when the item is filtered.
	 */
	void writeToDiskAfterChecking(ByteBuffer source);
}
