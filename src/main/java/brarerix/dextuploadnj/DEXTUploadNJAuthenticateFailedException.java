package brarerix.dextuploadnj;

/**
 * Thrown when the license check refuses; the result says why when the
 * thrower gives it, and is null otherwise.
 */
public class DEXTUploadNJAuthenticateFailedException extends DEXTUploadNJException {
	private static final long serialVersionUID = 1L;

	private final AuthenticationResult result;

	public DEXTUploadNJAuthenticateFailedException(String message) {
		this(null, message);
	}

	public DEXTUploadNJAuthenticateFailedException(String message, Throwable cause) {
		super(message, cause);
		this.result = null;
	}

	public DEXTUploadNJAuthenticateFailedException(AuthenticationResult result, String message) {
		super(message);
		this.result = result;
	}

	public AuthenticationResult getResult() {
		return result;
	}
}
