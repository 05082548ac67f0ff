package brarerix.dextuploadnj;

import java.util.ArrayList;
import java.util.List;

/**
 * The form and file items of one request, in the order they were added.
 */
public class MultipartCollection {
	private List<FileItem> fileItems = new ArrayList<FileItem>();
	private List<FormItem> formItems = new ArrayList<FormItem>();

	public void addItem(FieldItem item) {
		if (item instanceof FileItem) {
			fileItems.add((FileItem) item);
		} else if (item instanceof FormItem) {
			formItems.add((FormItem) item);
		}
	}

	public List<FileItem> getFileItems() {
		return fileItems;
	}

	public List<FormItem> getFormItems() {
		return formItems;
	}

	/**
	 * Deletes the temp file of every file item.
	 */
	public void deleteTempFiles() {
		for (FileItem file : fileItems) {
			file.deleteTempFile();
		}
	}
}
