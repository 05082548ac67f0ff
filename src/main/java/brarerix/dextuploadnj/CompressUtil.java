package brarerix.dextuploadnj;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Zips files and folders into a temporary .zip with Commons Compress, keeping each folder's tree.
 */
public class CompressUtil {
	/**
	 * Zips each listed file at the root and each listed folder with its tree under the folder's
	 * name, into a temporary .zip in tempDir (the JVM's temp folder when null). Entry names use the
	 * charset, or the JVM default when it is null or unsupported. Hidden files and folders are left
	 * out unless includeHiddenFile; missing ones are skipped. deleteOnExit marks the zip for
	 * deletion at JVM exit.
	 */
	public File zip(List<File> targets, File tempDir, String charsetName, boolean includeHiddenFile, boolean deleteOnExit) throws IOException {
		File zip = File.createTempFile("DEXT", ".zip", tempDir);
		if (deleteOnExit)
			zip.deleteOnExit();
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip)) {
			out.setEncoding(null != charsetName && Charset.isSupported(charsetName) ? charsetName : Charset.defaultCharset().name());
			for (File target : targets)
				push(out, target, target.getName(), includeHiddenFile);
		} catch (IOException e) {
			// A zip left partly written is deleted.
			zip.delete();
			throw e;
		}
		return zip;
	}

	/**
	 * Zips the folder's tree under the folder's own name when useRootDirectoryName, else with its
	 * contents at the root; otherwise as the list overload. A path that is no readable folder
	 * throws.
	 */
	public File zip(File targetDir, boolean useRootDirectoryName, File tempDir, String charsetName, boolean includeHiddenFile, boolean deleteOnExit) throws IOException {
		File[] children = targetDir.listFiles();
		if (children == null)
			throw new DEXTUploadNJException(String.format("[DEXTNJ: CompressUtil.zip] The targetDir[%1$s] is not a readable directory.", targetDir.getPath()));
		return zip(useRootDirectoryName ? Collections.singletonList(targetDir) : Arrays.asList(children), tempDir, charsetName, includeHiddenFile, deleteOnExit);
	}

	/**
	 * Adds the file, or the folder ("name/") and then its children, under the entry name.
	 */
	private void push(ZipArchiveOutputStream out, File target, String name, boolean includeHiddenFile) throws IOException {
		if (!(target.isFile() || target.isDirectory()) || (!includeHiddenFile && target.isHidden()))
			return;
		out.putArchiveEntry(new ZipArchiveEntry(target, name));
		if (target.isFile())
			Files.copy(target.toPath(), out);
		out.closeArchiveEntry();
		File[] children = target.listFiles();
		if (children != null)
			for (File child : children)
				push(out, child, name + "/" + child.getName(), includeHiddenFile);
	}
}
