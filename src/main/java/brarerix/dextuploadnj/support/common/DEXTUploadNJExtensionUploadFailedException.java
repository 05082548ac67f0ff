/*
 * Unchecked error for a failed extension-upload step, such as a key ExtensionCryptor cannot
 * decode; only its type sets it apart from DEXTUploadNJException.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.DEXTUploadNJException;

/**
 * 확장 기능(이어 올리기) 처리에 실패했을 때 발생하는 예외입니다.
 */
public class DEXTUploadNJExtensionUploadFailedException extends DEXTUploadNJException {
	private static final long serialVersionUID = 1L;

	public DEXTUploadNJExtensionUploadFailedException(String message) {
		super(message);
	}

	public DEXTUploadNJExtensionUploadFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
