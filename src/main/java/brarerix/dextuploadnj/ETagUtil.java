package brarerix.dextuploadnj;

import java.io.File;

/**
 * Makes the ETag of a download.
 */
public final class ETagUtil {
    private ETagUtil() {}

    /**
     * A quoted tag from the file's length and last-modified time, both in hex, so a changed file
     * gets a new tag. For example, 10 bytes modified at 1600000000000 give "a-174876e8000".
     */
    public static String generateForFile(File file) {
        return String.format("\"%x-%x\"", file.length(), file.lastModified());
    }
}
