package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.support.common.ExtensionStatus;

/**
 * A parser that hands out the parts of a request one by one.
 */
public interface RequestParser {
	/**
	 * Parses the next part; null when no part is left.
	 */
	MultipartItem parseNextItem();

	/**
	 * Parses the next part; an attaching status appends its file part to the status's local file.
	 */
	MultipartItem parseNextItem(ExtensionStatus action);

	/**
	 * Drains what is left unread of the request.
	 */
	void flush();
}
