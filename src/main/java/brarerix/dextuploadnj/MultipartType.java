package brarerix.dextuploadnj;

/**
 * The kind of a multipart part: a form value or a file.
 */
public enum MultipartType {
	Form,
	File
}
