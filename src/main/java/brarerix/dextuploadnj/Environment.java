/*
 * Holds the upload settings as a mutable bean without locking. These cover repositories, size
 * limits, encoding, an extension filter, cleaner timing, buffer sizes, retry count, copy mode,
 * license data and parsing flags. The constructor routes each default through its setter, so range
 * checks and extension parsing also run at construction. Numeric setters throw
 * DEXTUploadNJException on out-of-range input and keep the previous value.
 */
package brarerix.dextuploadnj;

import java.util.ArrayList;
import java.util.List;

public final class Environment {
	private String tempRepositoryPath;
	private String defaultRepositoryPath;
	private long maxFileSize;
	private long maxTotalSize;
	private boolean autoMakingDirectory;
	private String encodingName;
	private String licenseFilePath;
	private String licenseConfigXmlPath;
	private boolean compact;

	/**
	 * The raw list is kept lowercased and trimmed, and extensionTokens holds the normalized tokens
	 * derived from it. setWhiteExtensions is the only place that updates both together.
	 */
	private String whiteExtensions;
	private String[] extensionTokens;
	private FilterAction filterAction;
	private NamingRules limitFilenameRule;

	private boolean enableCleaner;
	private long timeAgo;
	private int socketInputStreamReadBufferSize;
	private int fileCopyBufferSize;
	private int streamReadRetryCount;
	private FileCopyOption fileCopyOption;
	private String licenseAuthKey;
	private boolean loosely;
	private boolean checksumEnable;
	
	/**
	 * Passing null for the extensions here gives an empty token array, so getWhiteExtensionArray
	 * never returns null.
	 */
	public Environment() {
		setTempRepository(null);
		setDefaultRepository(null);
		setMaxFileSize(0);
		setMaxTotalSize(0);
		setAutoMakingDirectory(false);
		setCharEncoding("UTF-8");
		setCompact(false);
		setWhiteExtensions(null);
		setFilterAction(FilterAction.Error);
		setEnableCleaner(false);
		setTimeAgo(0);
		setLimitFilenameRule(NamingRules.None);
		setLicenseFilePath(null);
		setLicenseConfigXmlPath(null);
		// Both buffer defaults lie inside the 4 KB to 4 MB range their setters enforce.
		setSocketInputStreamReadBufferSize(32*1024);//32KB
		setFileCopyBufferSize(32*1024); //32KB
		setStreamReadRetryCount(10);
		setFileCopyOption(FileCopyOption.Channel);
		setLicenseAuthKey(null);
		setLoosely(false);
		setChecksumEnable(false);
	}

	public String getTempRepository() {
		return tempRepositoryPath;
	}

	public void setTempRepository(String tempRepositoryPath) {
		this.tempRepositoryPath = tempRepositoryPath;
	}

	public String getDefaultRepository() {
		return defaultRepositoryPath;
	}

	public void setDefaultRepository(String defaultRepositoryPath) {
		this.defaultRepositoryPath = defaultRepositoryPath;
	}
	
	/**
	 * Read from the system property on each call, for example "/" on Unix-like systems.
	 */
	public String getFileSeperator() {
		return System.getProperty("file.separator");
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	/**
	 * Zero is accepted and is the default; only negative values throw.
	 */
	public void setMaxFileSize(long maxFileSize) {
		if (0 <= maxFileSize)
			this.maxFileSize = maxFileSize;
		else
			throw new DEXTUploadNJException(
					"[DEXTNJ: Environment] The maximum size of the file can not be less than 0.");
	}

	public long getMaxTotalSize() {
		return maxTotalSize;
	}

	public void setMaxTotalSize(long maxTotalSize) {
		if (0 <= maxTotalSize)
			this.maxTotalSize = maxTotalSize;
		else
			throw new DEXTUploadNJException(
					"[DEXTNJ: Environment] The maximum size of whole files can not be less than 0.");
	}

	public boolean getAutoMakingDirectory() {
		return autoMakingDirectory;
	}

	public void setAutoMakingDirectory(boolean autoMakingDirectory) {
		this.autoMakingDirectory = autoMakingDirectory;
	}

	public String getCharEncoding() {
		return encodingName;
	}

	public void setCharEncoding(String encodingName) {
		this.encodingName = encodingName;
	}

	public boolean isCompact() {
		return compact;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	public FilterAction getFilterAction() {
		return filterAction;
	}

	public void setFilterAction(FilterAction filterAction) {
		this.filterAction = filterAction;
	}

	public String getWhiteExtensions() {
		return whiteExtensions;
	}

	/**
	 * Example: " JPG, .png,,gif " is stored as "jpg, .png,,gif" and gives tokens ".jpg", ".png",
	 * ".gif". The empty entry is dropped and each token gets a leading dot.
	 */
	public void setWhiteExtensions(String whiteExtensions) {
		if (whiteExtensions != null) {
			whiteExtensions = whiteExtensions.trim();
			whiteExtensions = whiteExtensions.toLowerCase();
			this.whiteExtensions = whiteExtensions;
			String[] tokens = this.whiteExtensions.split(",");
			List<String> available = new ArrayList<String>();

			for (String next : tokens) {
				next = next.trim();
				if (!next.isEmpty()) {
					if (!next.startsWith("."))
						next = ".".concat(next);

					available.add(next);
				}
			}

			// Input made only of commas and spaces gives an empty array while the stored string is
			// kept.
			this.extensionTokens = available.toArray(new String[available.size()]);
		} else {
			// Null clears both the string and the tokens.
			this.whiteExtensions = null;
			this.extensionTokens = new String[0];
		}
	}

	/**
	 * Returns the internal array itself, so writing into it changes these settings.
	 */
	public String[] getWhiteExtensionArray() {
		return this.extensionTokens;
	}

	public boolean isEnableCleaner() {
		return enableCleaner;
	}

	public void setEnableCleaner(boolean enableCleaner) {
		this.enableCleaner = enableCleaner;
	}

	public long getTimeAgo() {
		return timeAgo;
	}

	public void setTimeAgo(long timeAgo) {
		this.timeAgo = timeAgo;
	}

	public NamingRules getLimitFilenameRule() {
		return limitFilenameRule;
	}

	public void setLimitFilenameRule(NamingRules limitFilenameRule) {
		this.limitFilenameRule = limitFilenameRule;
	}

	public String getLicenseFilePath() {
		return licenseFilePath;
	}

	public void setLicenseFilePath(String licenseFilePath) {
		this.licenseFilePath = licenseFilePath;
	}

	public String getLicenseConfigXmlPath() {
		return licenseConfigXmlPath;
	}

	public void setLicenseConfigXmlPath(String licenseConfigXmlPath) {
		this.licenseConfigXmlPath = licenseConfigXmlPath;
	}
	
	public int getSocketInputStreamReadBufferSize() {
		return socketInputStreamReadBufferSize;
	}

	public void setSocketInputStreamReadBufferSize(int socketInputStreamReadBufferSize) {
		// Bounds are inclusive: 4096*1024 = 4194304 passes, 4095 throws.
		if (4096 <= socketInputStreamReadBufferSize && socketInputStreamReadBufferSize <= 4096*1024)
			this.socketInputStreamReadBufferSize = socketInputStreamReadBufferSize;
		else
			throw new DEXTUploadNJException(
					"[DEXTNJ: Environment] The socketInputStreamReadBufferSize should be between 4KB and 4MB.");
	}

	public int getFileCopyBufferSize() {
		return fileCopyBufferSize;
	}

	public void setFileCopyBufferSize(int fileCopyBufferSize) {
		// Same inclusive 4096 to 4194304 range as the socket read buffer.
		if (4096 <= fileCopyBufferSize && fileCopyBufferSize <= 4096*1024)
			this.fileCopyBufferSize = fileCopyBufferSize;
		else
			throw new DEXTUploadNJException(
					"[DEXTNJ: Environment] The fileCopyBufferSize should be between 4KB and 4MB.");
	}

	public int getStreamReadRetryCount() {
		return streamReadRetryCount;
	}

	public void setStreamReadRetryCount(int streamReadRetryCount) {
		// Accepts 3 to 20 inclusive; the constructor sets 10.
		if (3 <= streamReadRetryCount && streamReadRetryCount <= 20)
			this.streamReadRetryCount = streamReadRetryCount;
		else
			throw new DEXTUploadNJException(
					"[DEXTNJ: Environment] The streamReadRetryCount should be between 3 and 20.");
	}
	
	public FileCopyOption getFileCopyOption() {
		return fileCopyOption;
	}
	
	public void setFileCopyOption(FileCopyOption fileCopyOption) {
		this.fileCopyOption = fileCopyOption;
	}

	public String getLicenseAuthKey() {
		return licenseAuthKey;
	}

	public void setLicenseAuthKey(String licenseAuthKey) {
		this.licenseAuthKey = licenseAuthKey;
	}

	/**
	 * Loose mode accepts a zero or unknown Content-Length and reads the body to the end of the stream.
	 */
	public boolean isLoosely() {
		return loosely;
	}

	public void setLoosely(boolean loosely) {
		this.loosely = loosely;
	}

	/**
	 * With checksums on, a DEXT_CHECKSUM_HASH field checks the MD5 of the attaching file part after it.
	 */
	public boolean isChecksumEnable() {
		return checksumEnable;
	}

	public void setChecksumEnable(boolean checksumEnable) {
		this.checksumEnable = checksumEnable;
	}
}
