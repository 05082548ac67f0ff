package brarerix.dextuploadnj;

/**
 * Thrown by an upload filter whose action is {@link FilterAction#Error}.
 */
public class DEXTUploadNJFilteredException extends DEXTUploadNJException {
	private static final long serialVersionUID = 1L;

	public DEXTUploadNJFilteredException(String message) {
		super(message);
	}
}
