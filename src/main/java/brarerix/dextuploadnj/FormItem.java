package brarerix.dextuploadnj;

/**
 * A form field of a multipart request.
 */
public interface FormItem extends FieldItem {
	/**
	 * Gets the value of the field, decoded with the part's charset or the request's.
	 * 
	 * @return value of the field
	 */
	public String getValue();
}
