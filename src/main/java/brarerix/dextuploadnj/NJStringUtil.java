package brarerix.dextuploadnj;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers used across the library.
 */
public final class NJStringUtil {
	/** Groups: 1 scheme, 2 host, 3 port, 4 the rest. The scheme is optional, so a Host header matches. */
	private static final Pattern URL_PARTS = Pattern.compile("^(?:([A-Za-z][A-Za-z0-9+.-]*)://)?([^/:?#]+)(?::(\\d+))?(.*)$");

	private NJStringUtil() {}

	public static boolean isNullOrEmtpy(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNullOrWhiteSpace(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static String join(String[] tokens, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			if (i > 0)
				sb.append(delimiter);
			sb.append(tokens[i]);
		}
		return sb.toString();
	}

	/**
	 * Drops a leading byte order mark (U+FEFF) that a UTF-8 file may start with.
	 */
	public static String dicardUtf8Bom(String line) {
		if (line != null && line.startsWith("\uFEFF"))
			return line.substring(1);
		return line;
	}

	/**
	 * Decodes the remaining bytes of the buffer. With flip true, the buffer was just written and is
	 * flipped first.
	 */
	public static String convertEncodedString(ByteBuffer buffer, Charset charset, boolean flip) {
		if (flip)
			buffer.flip();
		return charset.decode(buffer).toString();
	}

	/**
	 * Splits a URL, or a Host header such as "localhost:8080", into the whole text, scheme, host,
	 * port and the rest: index 2 is the host. Missing parts are null.
	 */
	public static List<String> resolveFromURL(String url) {
		Matcher matcher = URL_PARTS.matcher(url.trim());
		if (!matcher.matches())
			throw new DEXTUploadNJException(String.format("[DEXTNJ: NJStringUtil.resolveFromURL] The URL(%s) cannot be resolved.", url));

		List<String> parts = new ArrayList<String>();
		for (int i = 0; i <= matcher.groupCount(); i++)
			parts.add(matcher.group(i));
		return parts;
	}
}
