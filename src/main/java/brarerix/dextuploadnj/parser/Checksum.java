package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJException;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 of a file part's bytes, checked against the hex hash the client sent.
 */
class Checksum {
	private String clientHash;
	private MessageDigest digest;

	Checksum() {
		try {
			this.digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new DEXTUploadNJException("[DEXTNJ: Checksum.<init>] MD5 is not available.", e);
		}
	}

	public void setClientHash(String clientHash) {
		this.clientHash = clientHash;
	}

	/**
	 * Adds the remaining bytes of source to the hash without moving its position.
	 */
	public void makeHash(ByteBuffer source) {
		this.digest.update(source.duplicate());
	}

	/**
	 * True when the hash of the bytes so far equals the client's hex, case ignored.
	 */
	public boolean check() {
		return String.format("%032x", new BigInteger(1, this.digest.digest())).equalsIgnoreCase(this.clientHash);
	}
}
