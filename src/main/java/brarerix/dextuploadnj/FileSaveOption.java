package brarerix.dextuploadnj;

/**
 * Where and how {@link FileItem#save(FileSaveOption)} saves a file.
 */
public class FileSaveOption {
	private String folder;
	private String filename;
	private boolean overwrite;
	private boolean createDirectory;

	/**
	 * @param folder the folder to save in
	 * @param filename the name to save under
	 * @param overwrite whether a file of the same name is replaced; otherwise a new name is made
	 * @param createDirectory whether a missing folder is created
	 */
	public FileSaveOption(String folder, String filename, boolean overwrite, boolean createDirectory) {
		this.folder = folder;
		this.filename = filename;
		this.overwrite = overwrite;
		this.createDirectory = createDirectory;
	}

	public String getFolder() {
		return folder;
	}

	public String getFilename() {
		return filename;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public boolean isCreateDirectory() {
		return createDirectory;
	}
}
