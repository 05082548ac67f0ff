package brarerix.dextuploadnj;

/**
 * The unchecked exception that every failure of the library is reported with.
 */
public class DEXTUploadNJException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DEXTUploadNJException(String message) {
		super(message);
	}

	public DEXTUploadNJException(String message, Throwable cause) {
		super(message, cause);
	}
}
