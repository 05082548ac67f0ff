/*
 * Counts every file byte that reaches it across all the items of one request. Once that total
 * passes the maximum, it marks the current item filtered, then drops or refuses the rest of its
 * data. setAccumulatedSize can seed the count with bytes counted elsewhere. setFileChannel resets
 * only the per-item status, so the running total carries over from one item to the next.
 */
package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJFilteredException;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartItem;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Wraps another FilteredChannel and suppresses the item whose bytes take the total of all the
 * files of the request past a non-zero maximum.
 */
class TotalSizeFilter implements FilteredChannel {
	private long maxTotalSize;
	private FilterAction action;
	private FilteredChannel filter;
	private FilterActionStatus status;
	private MultipartItem item;
	/** Counted across the items of the request; setFileChannel does not reset it. */
	private long accumulatedSize;

	TotalSizeFilter(long maxTotalSize, FilterAction action, FilteredChannel filter) {
		this.maxTotalSize = maxTotalSize;
		this.action = action;
		this.filter = filter;
		this.status = FilterActionStatus.NoAction;
	}

	public void setAccumulatedSize(long accumulatedSize) {
		this.accumulatedSize = accumulatedSize;
	}

	public void setFileChannel(FileChannel channel, MultipartItem item) {
		this.filter.setFileChannel(channel, item);
		this.item = item;
		this.status = FilterActionStatus.NoAction;
	}

	public long getFileSize() {
		if (FilterActionStatus.Filtered == this.status) {
			return 0;
		}
		return this.filter.getFileSize();
	}

	public void writeToDiskAfterChecking(ByteBuffer source) {
		// The count rises before the check, even for data that is then dropped. With a maximum of
		// 100 and 80 bytes earlier, a 30-byte buffer brings the total to 110 and filters the item,
		// and the items after it stay filtered as soon as they write.
		this.accumulatedSize += source.remaining();
		if (0 < this.maxTotalSize && this.maxTotalSize < this.accumulatedSize) {
			this.status = FilterActionStatus.Filtered;
			this.item.setFiltered(true);
		}

		if (FilterActionStatus.Filtered != this.status) {
			this.filter.writeToDiskAfterChecking(source);
		} else if (FilterAction.Error == this.action) {
			throw new DEXTUploadNJFilteredException("[DEXTNJ: TotalSizeFilter.writeToDiskAfterChecking]"
					+ " The files are larger than the maximum total size(" + this.maxTotalSize + ").");
		}
	}
}
