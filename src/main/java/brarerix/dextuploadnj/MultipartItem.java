package brarerix.dextuploadnj;

import java.util.HashMap;

/**
 * One parsed part of a multipart/form-data request: a form value, or a file kept in a temp file.
 */
public class MultipartItem {
	private String fieldName;
	private MultipartType itemType;
	private String filename;
	private HashMap<String, String> fieldHeaders = new HashMap<String, String>();
	private String contentType;
	private String charset;
	private String value;
	private String tempFilePath;
	private long fileSize;
	private long originalFileSize;
	private boolean filtered;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public MultipartType getItemType() {
		return itemType;
	}

	public void setItemType(MultipartType itemType) {
		this.itemType = itemType;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * The value of the part's header line of that name, as sent; null when the part has none.
	 */
	public String getFieldHeader(String name) {
		return fieldHeaders.get(name);
	}

	public void setFieldHeader(String name, String value) {
		this.fieldHeaders.put(name, value);
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * The charset of the part's own Content-Type; null when it names none.
	 */
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTempFilePath() {
		return tempFilePath;
	}

	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}

	/**
	 * The size the filters let through; 0 for a filtered file.
	 */
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * The size received, before any filter acted.
	 */
	public long getOriginalFileSize() {
		return originalFileSize;
	}

	public void setOriginalFileSize(long originalFileSize) {
		this.originalFileSize = originalFileSize;
	}

	public boolean isFiltered() {
		return filtered;
	}

	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}
}
