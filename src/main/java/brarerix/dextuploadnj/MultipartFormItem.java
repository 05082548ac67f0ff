/*
 * A thin view of a form part that passes every getter through to the parsed MultipartItem, so the
 * value is exactly what the parser stored.
 */
package brarerix.dextuploadnj;

/**
 * A form field parsed from a multipart request.
 */
public class MultipartFormItem implements FormItem {
	private MultipartItem item;

	public MultipartFormItem(MultipartItem item) {
		this.item = item;
	}

	public String getFieldName() {
		return item.getFieldName();
	}

	public MultipartType getItemType() {
		return item.getItemType();
	}

	public String getFieldHeader(String name) {
		return item.getFieldHeader(name);
	}

	public String getCharset() {
		return item.getCharset();
	}

	public String getValue() {
		return item.getValue();
	}

	public String summary() {
		// The summary includes the whole value, however long.
		return String.format("[Form] name=%s, charset=%s, value=%s", getFieldName(), getCharset(), getValue());
	}
}
