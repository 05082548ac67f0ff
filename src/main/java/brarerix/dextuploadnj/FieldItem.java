package brarerix.dextuploadnj;

/**
 * This interface is to access multipart field and information related field.
 */
public interface FieldItem {
	/**
	 * Gets field name or a file form field name.
	 * 
	 * @return name in content-disposition of multipart field 
	 */
	public String getFieldName();
	
	/**
	 * Gets and identifies multipart type of field item.
	 * 
	 * @return Form field type. field or file
	 */
	public MultipartType getItemType();
	
	/**
	 * Gets string value of a field in multipart
	 * 
	 * @param name name in content-disposition of multipart field
	 * @return value of a field
	 */
	public String getFieldHeader(String name);
	
	/**
	 * Returns character encoding of multipart fields.
	 * 
	 * @return Character encoding of one field
	 */
	public String getCharset();
	
	/**
	 * Returns a textual description of the field.
	 *  
	 * @return a summarized info of the field.
	 */
	public String summary();
}
