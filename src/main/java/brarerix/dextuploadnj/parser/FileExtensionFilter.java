/*
 * Decides once per file item, from its filename extension, whether the item's data goes on down
 * the filter chain, is dropped, or is refused with an exception. setFileChannel must be called
 * first for each item: it forwards the channel to the wrapped filter, resets the status and may
 * mark the item filtered. Later writes and size queries only read that status.
 */
package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJFilteredException;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.NJStringUtil;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Locale;

/**
 * Wraps another FilteredChannel and suppresses the item when its extension is not in the white
 * list. An empty list, or an empty filename, lets every item through.
 */
class FileExtensionFilter implements FilteredChannel {
	private String[] whiteExtensions;
	private FilterAction action;
	private FilteredChannel filter;
	private FilterActionStatus status;
	private String filename;

	FileExtensionFilter(String[] whiteExtensions, FilterAction action, FilteredChannel filter) {
		this.whiteExtensions = whiteExtensions;
		this.action = action;
		this.filter = filter;
		this.status = FilterActionStatus.NoAction;
	}

	public void setFileChannel(FileChannel channel, MultipartItem item) {
		this.filter.setFileChannel(channel, item);
		this.filename = item.getFilename();
		// The status is reset for every item, so one refused file does not filter the files after
		// it.
		this.status = FilterActionStatus.NoAction;
		if (0 < this.whiteExtensions.length && !NJStringUtil.isNullOrEmtpy(this.filename)) {
			// The list holds lower-cased extensions with their '.', as Environment makes them.
			String extension = this.filename.substring(NJIoUtil.getFilenameWithoutExtension(this.filename).length());
			// The suffix is lower-cased with the English locale, so the check ignores case and
			// letters such as 'I' map the same way whatever the default locale is.
			if (!Arrays.asList(this.whiteExtensions).contains(extension.toLowerCase(Locale.ENGLISH))) {
				this.status = FilterActionStatus.Filtered;
				item.setFiltered(true);
			}
		}
	}

	public long getFileSize() {
		if (FilterActionStatus.Filtered == this.status) {
			return 0;
		}
		return this.filter.getFileSize();
	}

	public void writeToDiskAfterChecking(ByteBuffer source) {
		if (FilterActionStatus.Filtered != this.status) {
			this.filter.writeToDiskAfterChecking(source);
		} else if (FilterAction.Error == this.action) {
			throw new DEXTUploadNJFilteredException("[DEXTNJ: FileExtensionFilter.writeToDiskAfterChecking]"
					+ " There is a file[" + this.filename + "] with an unallowable extension.");
		}
	}
}
