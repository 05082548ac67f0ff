package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.MultipartItem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The end of the filter chain: writes every byte to the channel and counts the current item's
 * bytes.
 */
class NoFilter implements FilteredChannel {
	private FileChannel channel;
	private long fileSize;

	public void setFileChannel(FileChannel channel, MultipartItem item) {
		this.channel = channel;
		this.fileSize = 0;
	}

	public long getFileSize() {
		return this.fileSize;
	}

	public void writeToDiskAfterChecking(ByteBuffer source) {
		try {
			while (source.hasRemaining()) {
				this.fileSize += this.channel.write(source);
			}
		} catch (IOException e) {
			throw new DEXTUploadNJException("[DEXTNJ: NoFilter.writeToDiskAfterChecking] Writing the temp file failed.", e);
		}
	}
}
