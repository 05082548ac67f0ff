/*
 * Packs a list of files and folders into one temporary zip file and returns that file. The
 * instance settings (temp folder, entry-name charset and whether hidden items are included) are
 * read on each call to zip. That call resolves the charset, creates the temp file and then walks
 * each target, recursing into folders and streaming each regular file into its own entry. The
 * returned file is marked for deletion when the JVM exits, so callers must use or copy it before
 * then.
 */
package brarerix.dextuploadnj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class Zipper {
	/**
	 * With these defaults, the temp file goes in the JVM temp folder, entry names use the platform
	 * default charset and hidden items are left out.
	 */
	public Zipper() {
		this.setTempZipRepositoryPath(null);
		this.setZipCharsetName(null);
		this.setIncludeHiddenFile(false);
	}

	private String tempZipRepositoryPath;

	public String getTempZipRepositoryPath() {
		return this.tempZipRepositoryPath;
	}

	public void setTempZipRepositoryPath(String tempZipRepositoryPath) {
		this.tempZipRepositoryPath = tempZipRepositoryPath;
	}

	private String zipCharsetName;

	public String getZipCharsetName() {
		return this.zipCharsetName;
	}

	public void setZipCharsetName(String zipCharsetName) {
		this.zipCharsetName = zipCharsetName;
	}

	private boolean includeHiddenFile;

	public boolean isIncludeHiddenFile() {
		return this.includeHiddenFile;
	}

	public void setIncludeHiddenFile(boolean includeHiddenFile) {
		this.includeHiddenFile = includeHiddenFile;
	}

	public File zip(List<File> targets) {
		String supportedChar = this.getSupportedCharsetName(this.getZipCharsetName());
		return this.compressApacheCommonsCompress(targets, supportedChar, this.isIncludeHiddenFile());
	}

	/**
	 * A name the JVM knows is returned in its canonical form, so "utf8" becomes "UTF-8". A null or
	 * unsupported name falls back to the platform default instead of failing.
	 */
	private String getSupportedCharsetName(String charsetName) {
		if(charsetName != null) {
			if(Charset.isSupported(charsetName)) {
				return Charset.forName(charsetName).name();
			}
		}

		return Charset.defaultCharset().name();
	}

	/**
	 * The file, buffer and zip streams are opened in that order and closed through NJIoUtil. The
	 * archive is only complete once the zip stream is closed in the finally block, because closing
	 * it writes the zip's central directory.
	 */
	private File compressApacheCommonsCompress(List<File> targets, String charsetName, boolean getHidden) {
		ZipArchiveOutputStream zo = null;
		FileOutputStream fo = null;
		BufferedOutputStream bos = null;
		File tempZip = null;
		try {
			// 対象ファイルが無い場合は、Exception発生
			if(targets.size() == 0) {
				throw new DEXTUploadNJException("[DEXTNJ.Zipper.compressApacheCommonsCompress] The targets length is zero."); 
			}

			tempZip = this.getTempZipFile(this.getTempZipRepositoryPath());
			fo = new FileOutputStream(tempZip);
			bos = new BufferedOutputStream(fo);
			zo = new ZipArchiveOutputStream(bos);
			// The charset applies only to entry names; file contents are copied as raw bytes.
			zo.setEncoding(charsetName);

			// ファイル単位でZipArchiveOutputStreamにEntryを追加
			int len = targets.size();
			for (int i = 0; i < len; i++) {
				// Each top-level entry is named after the target alone, without its parent path.
				// Two targets with the same name in different folders therefore get the same entry
				// name.
				this.pushEntryToArchive(zo, targets.get(i), targets.get(i).getName(), getHidden);
			}			
		} catch (DEXTUploadNJException e) {
			throw e;
		} catch (IOException e) {
			// If a step fails partway through the loop, the partial temp file is closed and deleted.
			NJIoUtil.closeIO(zo, bos, fo);
			tempZip.delete();
			throw new DEXTUploadNJException("[DEXTNJ.Zipper.compressApacheCommonsCompress]", e);
		} finally {
			NJIoUtil.closeIO(zo, bos, fo);
		}

		return tempZip;
	}

	private File getTempZipFile(String dirPath) {
		File temp = null;
		try {
			// 1. dirPathの値から、以下の工程を行う。
			// null　もしくは　空文字　の場合、createTempFileだけを利用する。  -->  [OS/TEMP]//[Temp File]
			// 値が存在する場合、Deirectoryではなければ、Exception発生　→　フォルダではない場合があるから。
			// 存在しない場合は作成 してから、createTempFileを利用する。　この時、例外は　無い方向で。
			if(NJStringUtil.isNullOrWhiteSpace(dirPath)) {
				// 1. dirPathが無い場合は、VMが管理する[OS/TEMP]フォルダへ
				temp = File.createTempFile("DEXT", ".zip");
			} else {	
				// 1.dirPathが存在する場合は、そのフォルダへ作成する。　dirPathとは共存しない場合が有るので、予外ではない
				
				// 2.フォルダ確認作業
				File tempDirFile = new File(dirPath);
				// A missing folder is created along with its parents, while an existing path that
				// is not a folder is rejected.
				if (tempDirFile.exists() == false) {
					//なければ、フォルダ作成
					tempDirFile.mkdirs();
				} else if (tempDirFile.isDirectory() == false) {
					//Directoryが無ければ、予外発生
					throw new DEXTUploadNJException(String.format("[DEXTNJ.Zipper.getTempZipFile] The dirPath[%1$s] does not represent a directory.", dirPath));
				} 
				
				// 2.フォルダへ一時ファイル作成
				temp = File.createTempFile("DEXT", ".zip", tempDirFile);
			} 

			// 実行完了後には、ファイル削除
			temp.deleteOnExit();
			return temp;
		} catch(DEXTUploadNJException e) {
			throw e;
		} catch (IOException e) {
			throw new DEXTUploadNJException("[DEXTNJ.Zipper.getTempZipFile]", e);
		}
	}

	/**
	 * Each regular file becomes one entry. A folder gets no entry of its own, only entries for its
	 * readable contents, so an empty folder leaves nothing in the archive. Missing paths and
	 * anything that is neither a file nor a folder are skipped silently. When getHidden is false,
	 * a hidden folder drops its whole subtree.
	 */
	private void pushEntryToArchive(ZipArchiveOutputStream zo, File target, String entryName, boolean getHidden) throws IOException {
		// 対象ファイルがすでに存在しないなら、無視する。
		if(target.exists() == false) {
			return;
		}

		if(target.isFile()) {
			// 対象が通常ファイルなら、通常ファイルとして処理をする。
			if(getHidden) {
				// 隠しファイルも圧縮対象に入り込むなら、ボディー部分を実行する。
			} else {
				// 隠しファイルは圧縮対象から外すなら、条件判定をする。
				if(target.isHidden()) {
					// 隠しファイルなら圧縮対象から外す。
					return;
				}
			}
		} else if(target.isDirectory()) {
			// 対象がDirectoryなのか確認して、そうならその直下のファイル群について、再帰的とする。
			if(getHidden) {
				// 隠しファイルも圧縮対象に入り込むなら、ボディ部分を実行する。				
			} else {
				// 隠しファイルは圧縮対称から外すなら、条件判定をする。
				if(target.isHidden()) {
					// 隠しファイルならフォルダ自体も、その中身も圧縮対象から外す。
					return;
				}
			}

			File[] children = target.listFiles();
			// 読み取れないフォルダは無視する。
			if(children == null) {
				return;
			}
			int len = children.length;
			for(int i = 0; i < len; i ++) {
				// Child names are appended to the parent's entry name, so target docs with child
				// a.txt gives docs/a.txt. The order returned by listFiles decides the entry order.
				this.pushEntryToArchive(zo, children[i], entryName + "/" + children[i].getName(), getHidden);
			}
			return;
		} else {
			// 例外は発生させない。この場合まで、予外を発生させるのは　やり過ぎな感じ
			return;
		}

		// モジュールのボディ部分
		FileInputStream fi = null;
		BufferedInputStream bis = null;
		// The same 8 KiB size is used for both the read buffer and the BufferedInputStream.
		final int BUFF_SIZE = 8 * 1024;
		byte[] buffer = new byte[BUFF_SIZE];
		int reads = -1;
		try {
			fi = new FileInputStream(target);
			bis = new BufferedInputStream(fi, BUFF_SIZE);
			// Entries carry the path below the listed target, such as "sub/b.txt", so nested
			// folders keep their tree.
			zo.putArchiveEntry(new ZipArchiveEntry(entryName));
			while((reads = bis.read(buffer, 0, BUFF_SIZE)) != -1) {
				zo.write(buffer, 0, reads);
			}
		} finally {
			NJIoUtil.closeIO(bis, fi);
			// The entry is closed after the input streams so that it is finished before the next
			// putArchiveEntry call starts a new one.
			zo.closeArchiveEntry();
		}
	}
}
