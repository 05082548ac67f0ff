/*
 * Wraps a parsed MultipartItem and passes most getters through to it, while the Environment
 * supplies the defaults: copy option, buffer size, maxFileSize, defaultRepository and
 * autoMakingDirectory. Every save and saveAs overload ends in the four-argument saveAs, which
 * picks the target name, copies the temp file and records lastSavedFilePath. get reads the temp
 * file into a cache that later calls reuse.
 */
package brarerix.dextuploadnj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

/**
 * A file parsed from a multipart request. Its data waits in a temp file until it is saved.
 * Without an overwrite flag a save keeps existing files; without a folder it saves in the
 * environment's defaultRepository; without a createDirectory flag it follows autoMakingDirectory.
 */
public class MultipartFileItem implements FileItem {
	private Environment environment;
	private MultipartItem item;
	private FileCopyOption fileCopyOption;
	private String lastSavedFilePath;
	/**
	 * Null until the first get, and again after removeCache.
	 */
	private byte[] cache;

	public MultipartFileItem(Environment environment, MultipartItem item) {
		this.environment = environment;
		this.item = item;
		// The copy option is taken once here, so a later change to the Environment does not reach
		// this item; setFileCopyOption changes only this item.
		this.fileCopyOption = environment.getFileCopyOption();
	}

	public String getFieldName() {
		return item.getFieldName();
	}

	public MultipartType getItemType() {
		return item.getItemType();
	}

	public String getFieldHeader(String name) {
		return item.getFieldHeader(name);
	}

	public String getCharset() {
		return item.getCharset();
	}

	/**
	 * True for a part sent without a filename ("no file chosen").
	 */
	public boolean isEmpty() {
		// A null or empty filename both count as empty.
		return NJStringUtil.isNullOrEmtpy(getFilename());
	}

	public String getFilename() {
		return item.getFilename();
	}

	public String getFilenameWithoutExtension() {
		return NJIoUtil.getFilenameWithoutExtension(getFilename());
	}

	public String getContentType() {
		return item.getContentType();
	}

	public String getTempFilePath() {
		return item.getTempFilePath();
	}

	public File getTempFile() {
		return new File(getTempFilePath());
	}

	public long getFileSize() {
		return item.getFileSize();
	}

	public long getOriginalFileSize() {
		return item.getOriginalFileSize();
	}

	/**
	 * True when the size received is within the maxFileSize of the environment, or that is 0.
	 */
	public boolean isEligibleFile() {
		long maxFileSize = environment.getMaxFileSize();
		// With maxFileSize 1000, a file of 1200 bytes gives false and one of 1000 gives true; a
		// limit of 0 lets any size through.
		return 0 == maxFileSize || getOriginalFileSize() <= maxFileSize;
	}

	/**
	 * The extension with its '.', as sent: "a.JPG" gives ".JPG"; empty when there is none.
	 */
	public String getExtension() {
		// The name without its extension is a prefix of the filename here, so cutting at its
		// length leaves the extension: "a.JPG" gives "a", of length 1, and substring(1) is ".JPG".
		return getFilename().substring(getFilenameWithoutExtension().length());
	}

	public String getLastSavedFilePath() {
		return lastSavedFilePath;
	}

	public String getLastSavedFilename() {
		// Before any save, lastSavedFilePath is null and so is the name returned here.
		return NJIoUtil.getFilename(lastSavedFilePath);
	}

	public void deleteTempFile() {
		// With no temp path nothing happens; the result of delete is ignored.
		if (getTempFilePath() != null) {
			getTempFile().delete();
		}
	}

	public FileCopyOption getFileCopyOption() {
		return fileCopyOption;
	}

	public void setFileCopyOption(FileCopyOption copyOption) {
		this.fileCopyOption = copyOption;
	}

	/**
	 * Copies the temp file into the folder. With overwrite false and the name taken, the name gets
	 * a counter: "a.txt", then "a(1).txt", "a(2).txt" and so on.
	 */
	public String saveAs(String path, String filename, boolean overwrite, boolean createDirectory) {
		File folder = new File(path);
		// A missing folder is created only when createDirectory is true, and a failed mkdirs
		// throws rather than copying into nothing.
		if (!folder.exists()) {
			if (!createDirectory) {
				throw new DEXTUploadNJException(String.format("[DEXTNJ: MultipartFileItem.saveAs] The directory[%1$s] does not exist.", folder.getAbsolutePath()));
			}
			if (!folder.mkdirs()) {
				throw new DEXTUploadNJException(String.format("[DEXTNJ: MultipartFileItem.saveAs] The directory[%1$s] creation failed!", folder.getAbsolutePath()));
			}
		}

		File target = new File(folder, filename);
		String name = NJIoUtil.getFilenameWithoutExtension(filename);
		String extension = filename.substring(name.length());
		// The loop runs only without overwrite and tries counters from 1 up: if "a.txt" and
		// "a(1).txt" both exist, the file is saved as "a(2).txt". With overwrite true the name is
		// used as given.
		for (int i = 1; !overwrite && target.exists(); i++) {
			target = new File(folder, name + "(" + i + ")" + extension);
		}

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(getTempFile());
			out = new FileOutputStream(target);
			if (FileCopyOption.Channel == fileCopyOption) {
				FileChannel source = in.getChannel();
				// transferTo can move fewer bytes than asked, so the position keeps advancing
				// until it reaches the size, which is read once at the start.
				for (long position = 0, size = source.size(); position < size; ) {
					position += source.transferTo(position, size - position, out.getChannel());
				}
			} else {
				NJIoUtil.copy(in, out, environment.getFileCopyBufferSize());
			}
		} catch (IOException e) {
			throw new DEXTUploadNJException(String.format("[DEXTNJ: MultipartFileItem.saveAs] Saving the file[%1$s] failed.", target.getAbsolutePath()), e);
		} finally {
			// The output is closed before the input, and a stream that never opened is null and
			// skipped.
			NJIoUtil.closeIO(out, in);
		}

		// This is set only after a successful copy; a failed save throws first and leaves the
		// previous path.
		lastSavedFilePath = target.getAbsolutePath();
		// Only the name is returned, which carries a counter when one was added.
		return target.getName();
	}

	public String saveAs(String path, String filename, boolean overwrite) {
		return saveAs(path, filename, overwrite, environment.getAutoMakingDirectory());
	}

	public String saveAs(String path, boolean overwrite, boolean createDirectory) {
		File file = new File(path);
		// A full path is split into folder and name: "/data/a.txt" saves as "a.txt" in "/data"; a
		// relative path is first resolved against the working directory.
		return saveAs(file.getAbsoluteFile().getParent(), file.getName(), overwrite, createDirectory);
	}

	public String saveAs(String path, boolean overwrite) {
		return saveAs(path, overwrite, environment.getAutoMakingDirectory());
	}

	public String saveAs(String path) {
		return saveAs(path, false);
	}

	public String save(String path, boolean overwrite, boolean createDirectory) {
		return saveAs(path, getFilename(), overwrite, createDirectory);
	}

	public String save(String path, boolean overwrite) {
		return save(path, overwrite, environment.getAutoMakingDirectory());
	}

	public String save(String path) {
		return save(path, false);
	}

	public String save(boolean overwrite, boolean createDirectory) {
		// Without a path, the file goes to the Environment's defaultRepository.
		return save(environment.getDefaultRepository(), overwrite, createDirectory);
	}

	public String save(boolean overwrite) {
		return save(overwrite, environment.getAutoMakingDirectory());
	}

	public String save() {
		return save(false);
	}

	public String save(FileSaveOption saveOption) {
		// All four values come from the option as given, with no Environment defaults.
		return saveAs(saveOption.getFolder(), saveOption.getFilename(), saveOption.isOverwrite(), saveOption.isCreateDirectory());
	}

	/**
	 * Reads the temp file once and keeps its bytes until removeCache.
	 */
	public byte[] get(boolean deleteTempFile) {
		// The file is read only on the first call. Later calls return the same array, even after
		// the temp file is gone, and a change the caller makes to that array shows in every later
		// call.
		if (cache == null) {
			try {
				cache = Files.readAllBytes(getTempFile().toPath());
			} catch (IOException e) {
				throw new DEXTUploadNJException(String.format("[DEXTNJ: MultipartFileItem.get] Reading the temp file[%1$s] failed.", getTempFilePath()), e);
			}
		}
		// The delete happens after the read, so a call with true still returns the bytes, and a
		// later call can still return them from the cache.
		if (deleteTempFile) {
			deleteTempFile();
		}
		return cache;
	}

	public boolean isCached() {
		return cache != null;
	}

	public void removeCache() {
		cache = null;
	}

	public Environment getEnviroment() {
		return environment;
	}

	public boolean isFiltered() {
		return item.isFiltered();
	}

	public String summary() {
		return String.format("[File] name=%s, filename=%s, contentType=%s, size=%d, originalSize=%d, filtered=%s, tempFile=%s",
				getFieldName(), getFilename(), getContentType(), getFileSize(), getOriginalFileSize(), isFiltered(), getTempFilePath());
	}
}
