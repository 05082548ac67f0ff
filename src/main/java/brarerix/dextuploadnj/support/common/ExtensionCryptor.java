package brarerix.dextuploadnj.support.common;

import java.nio.charset.Charset;

/**
 * 확장 기능의 상태 파일 경로와 클라이언트에 전달하는 키를 서로 변환합니다.
 * 키는 URL에 안전한 Base64(패딩 없음)이므로 ';', '=', 줄바꿈을 포함하지 않습니다.
 */
public final class ExtensionCryptor {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private ExtensionCryptor() {}

	/**
	 * 상태 파일 경로를 키로 변환합니다.
	 * @param path 상태 파일의 경로.
	 * @return 클라이언트에 전달할 키.
	 */
	public static String encode(String path) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(UTF8));
	}

	/**
	 * 키를 상태 파일 경로로 되돌립니다.
	 * @param key {@link #encode(String)}가 만든 키.
	 * @return 상태 파일의 경로.
	 */
	public static String decode(String key) {
		try {
			return new String(java.util.Base64.getUrlDecoder().decode(key), UTF8);
		} catch (IllegalArgumentException e) {
			throw new DEXTUploadNJExtensionUploadFailedException(String.format("[DEXTNJ: ExtensionCryptor.decode] The key(%s) is not valid.", key), e);
		} catch (NullPointerException e) {
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: ExtensionCryptor.decode] The key is missing.", e);
		}
	}
}
