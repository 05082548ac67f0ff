package brarerix.dextuploadnj;

/**
 * Thrown when a request body cannot be read or parsed.
 */
public class DEXTUploadNJDataParseFailedException extends DEXTUploadNJException {
	private static final long serialVersionUID = 1L;

	public DEXTUploadNJDataParseFailedException(String message) {
		super(message);
	}

	public DEXTUploadNJDataParseFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public DEXTUploadNJDataParseFailedException(Throwable cause) {
		super(cause.toString(), cause);
	}
}
