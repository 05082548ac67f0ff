package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJFilteredException;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartItem;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Wraps another FilteredChannel and suppresses the item once its size passes a non-zero maximum.
 */
class FileSizeFilter implements FilteredChannel {
	private long maxFileSize;
	private FilterAction action;
	private FilteredChannel filter;
	private FilterActionStatus status;
	private MultipartItem item;
	/** The bytes the item held before this request: those of the local file of an attaching chunk. */
	private long initialSize;
	private long currentSize;

	FileSizeFilter(long maxFileSize, FilterAction action, FilteredChannel filter) {
		this.maxFileSize = maxFileSize;
		this.action = action;
		this.filter = filter;
		this.status = FilterActionStatus.NoAction;
	}

	/**
	 * Seeds the current item's size with the bytes it already has; call after setFileChannel.
	 */
	public void setCurrentSize(long currentSize) {
		this.initialSize = this.currentSize = currentSize;
	}

	public void setFileChannel(FileChannel channel, MultipartItem item) {
		this.filter.setFileChannel(channel, item);
		this.item = item;
		this.status = FilterActionStatus.NoAction;
		this.initialSize = this.currentSize = 0;
	}

	/**
	 * The seed plus what the rest of the chain wrote for the item, so an attaching chunk reports
	 * the whole local file so far.
	 */
	public long getFileSize() {
		if (FilterActionStatus.Filtered == this.status) {
			return 0;
		}
		return this.initialSize + this.filter.getFileSize();
	}

	public void writeToDiskAfterChecking(ByteBuffer source) {
		this.currentSize += source.remaining();
		if (0 < this.maxFileSize && this.maxFileSize < this.currentSize) {
			this.status = FilterActionStatus.Filtered;
			this.item.setFiltered(true);
		}

		if (FilterActionStatus.Filtered != this.status) {
			this.filter.writeToDiskAfterChecking(source);
		} else if (FilterAction.Error == this.action) {
			throw new DEXTUploadNJFilteredException("[DEXTNJ: FileSizeFilter.writeToDiskAfterChecking]"
					+ " The file[" + this.item.getFilename() + "] is larger than the maximum file size(" + this.maxFileSize + ").");
		}
	}
}
