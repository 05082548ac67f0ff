package brarerix.dextuploadnj;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and path helpers used across the library.
 */
public final class NJIoUtil {
	private NJIoUtil() {}

	/**
	 * Closes each in order, skipping nulls and ignoring failures.
	 */
	public static void closeIO(Closeable... targets) {
		for (Closeable target : targets) {
			if (target == null)
				continue;
			try {
				target.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Drops any '/' or '\' path, so "C:\docs\a.txt" gives "a.txt".
	 */
	public static String getFilename(String path) {
		if (path == null)
			return null;
		int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(index + 1);
	}

	/**
	 * "a.tar.gz" gives "a.tar"; a name without '.' is returned whole.
	 */
	public static String getFilenameWithoutExtension(String path) {
		String filename = getFilename(path);
		if (filename == null)
			return null;
		int index = filename.lastIndexOf('.');
		return (index < 0) ? filename : filename.substring(0, index);
	}

	public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		out.flush();
	}

	/**
	 * Copies length bytes starting at start; fewer when the stream ends first.
	 */
	public static void copy(InputStream in, long start, long length, OutputStream out, int bufferSize) throws IOException {
		long skipped = 0;
		while (skipped < start) {
			long n = in.skip(start - skipped);
			if (n <= 0) {
				if (in.read() == -1)
					return;
				n = 1;
			}
			skipped += n;
		}

		byte[] buffer = new byte[bufferSize];
		long remain = length;
		int read;
		while (remain > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, remain))) != -1) {
			out.write(buffer, 0, read);
			remain -= read;
		}
		out.flush();
	}

	/**
	 * Joins a relative path to a base folder; a null base leaves the relative path.
	 */
	public static String combinePhyicalPathes(String base, String relative) {
		if (base == null)
			return relative;
		return new File(base, relative).getPath();
	}
}
