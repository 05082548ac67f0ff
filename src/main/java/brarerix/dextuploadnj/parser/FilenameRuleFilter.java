/*
 * Wraps another FilteredChannel and rejects uploaded files whose names break the chosen
 * NamingRules. setFileChannel must run first: it forwards the channel to the wrapped filter and
 * decides from the item's filename whether the file is Filtered, also marking the item. Once a
 * file is filtered, getFileSize reports 0 and writes are not forwarded. With FilterAction.Error, a
 * write throws DEXTUploadNJFilteredException naming the file.
 */
package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJFilteredException;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.NJStringUtil;
import brarerix.dextuploadnj.NamingRules;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FilenameRuleFilter implements FilteredChannel {
	/**
	 * The characters < > : " / \ | ? * ; a single occurrence anywhere in the name fails it.
	 */
	private static final Pattern WIN_RULE_FORBIDDEN_CHARS = Pattern.compile("[\\<\\>\\:\\\"\\/\\\\\\|\\?\\*]+");
	/**
	 * Matches one or more dots or whitespace characters at the end of the name.
	 */
	private static final Pattern WIN_RULE_FORBIDDEN_POS = Pattern.compile("[\\.\\s]+$");
	/**
	 * Reserved device names, compared with the whole name in upper case, so "con" fails but
	 * "CON.txt" passes.
	 */
	private static final String[] WIN_RULE_RESERVED = {
			"CON", "PRN", "AUX", "NUL"
			, "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9"
			, "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9" };
	private static final Pattern ULNX_RULE_FORBIDDEN_CHARS = Pattern.compile("[\\/]+");
	
	private FilterAction action;
	private FilteredChannel filter;
	private FilterActionStatus status;
	private NamingRules rule;
	private String filename;
  
	FilenameRuleFilter(NamingRules rule, FilterAction action, FilteredChannel filter) {
		this.rule = rule;
		this.filter = filter;
		this.action = action;
		this.status = FilterActionStatus.NoAction;
	}
  
	/**
	 * RestrictedUnixNLinux applies the Windows character and trailing checks but not the reserved
	 * names; UnixNLinux forbids only "/"; None accepts every name.
	 */
	private boolean availableFilename(NamingRules rule, String filename) {
		Matcher matcher = null;
		switch (rule) {
			case None:
				return true;
			case Windows:
				matcher = WIN_RULE_FORBIDDEN_CHARS.matcher(filename);
				if (matcher.find()) {
					return false;
				}

				matcher = WIN_RULE_FORBIDDEN_POS.matcher(filename);
				if (matcher.find()) {
					return false;
				}
				
				if (Arrays.asList(WIN_RULE_RESERVED).contains(filename.toUpperCase())) {
					return false;
				}
			break;
			case UnixNLinux:
				matcher = ULNX_RULE_FORBIDDEN_CHARS.matcher(filename);
				if (matcher.find()) {
					return false;
				}
			break;
			case RestrictedUnixNLinux:
				matcher = WIN_RULE_FORBIDDEN_CHARS.matcher(filename);
				if (matcher.find()) {
					return false;
				}
				matcher = WIN_RULE_FORBIDDEN_POS.matcher(filename);
				if (matcher.find()) {
					return false;
				}
			break;
		}
		return true;
	}
  
	public void setFileChannel(FileChannel channel, MultipartItem item) {
		this.filter.setFileChannel(channel, item);
		this.filename = item.getFilename();
		// A null or empty filename is never filtered.
		if (NJStringUtil.isNullOrEmtpy(this.filename)) {
			this.status = FilterActionStatus.NoAction;
		} else if (true == availableFilename(this.rule, this.filename)) {
			this.status = FilterActionStatus.NoAction;
		} else {
			this.status = FilterActionStatus.Filtered;
			item.setFiltered(true);
		}
	}

	public long getFileSize() {
		if (FilterActionStatus.Filtered == this.status) {
			return 0;
		}
		return this.filter.getFileSize();
	}

	public void writeToDiskAfterChecking(ByteBuffer source) {
		if (FilterActionStatus.Filtered == this.status) {
			switch (this.action) {
				case Error:
					throw new DEXTUploadNJFilteredException("[DEXTNJ: FilenameRuleFilter.writeToDiskAfterChecking]"
							+ " There is a file[" + this.filename + "] with an unallowable file name.");
				// Other actions drop the data silently, so the wrapped channel receives nothing
				// for this file.
				default:
					break;
			}
		} else {
			this.filter.writeToDiskAfterChecking(source);
		}
	}
}
