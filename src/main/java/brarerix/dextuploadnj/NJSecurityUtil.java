/*
 * Turns text into Base64 AES ciphertext and back with a key and IV the caller supplies, and makes
 * an upper-case hex MD5 of text. Both AES methods build a fresh cipher through aes, so no cipher
 * state is shared between calls. Every checked crypto failure is rethrown as the unchecked
 * DEXTUploadNJException.
 */
package brarerix.dextuploadnj;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 and MD5 helpers.
 */
public final class NJSecurityUtil {
	private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private NJSecurityUtil() {}

	/**
	 * Encrypts the text with AES/CBC/PKCS5Padding and returns it as Base64.
	 */
	public static String encodeAES128(String text, byte[] key, byte[] iv, Charset charset) {
		try {
			// The text is encrypted as bytes in the given charset, so decodeAES128 needs the same
			// charset, key and IV to get it back.
			byte[] encrypted = aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(charset));
			return java.util.Base64.getEncoder().encodeToString(encrypted);
		} catch (GeneralSecurityException e) {
			throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.encodeAES128]", e);
		}
	}

	/**
	 * Reverses encodeAES128.
	 */
	public static String decodeAES128(String text, byte[] key, byte[] iv, Charset charset) {
		try {
			// Text that is not Base64 fails in the decoder with IllegalArgumentException, before
			// any decryption; a wrong key or IV tends to fail in doFinal with a padding error,
			// caught as GeneralSecurityException.
			byte[] decrypted = aes(Cipher.DECRYPT_MODE, key, iv).doFinal(java.util.Base64.getDecoder().decode(text));
			return new String(decrypted, charset);
		} catch (GeneralSecurityException e) {
			throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.decodeAES128]", e);
		} catch (IllegalArgumentException e) {
			throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.decodeAES128] The text is not Base64.", e);
		}
	}

	private static Cipher aes(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
		// A key length AES does not accept, or an IV that is not 16 bytes, makes init throw, and
		// the callers wrap that.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	/**
	 * The MD5 of the UTF-8 text as upper-case hex, the form the license file keeps.
	 */
	public static String makeMd5Digest(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02X", b));
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.makeMd5Digest]", e);
		}
	}
}
