/*
 * Holds the source and destination paths for one file to copy, all derived from the file's
 * absolute path and a source base directory. It also carries a flag telling whether the copy
 * should be registered in the database.
 */
package jp.zensatec.ebireader.prefs;

import java.io.File;

public class CopyFile {
	public boolean registdb;
	public String fileName;
	public String sourcePath;
	public String sourceDirPath;
	public String sourceBasePath;
	public String distPath;
	public String distDirPath;
	public String offsetPath;
	
	public CopyFile(String distBasePath, String sourceBasePath, File file, boolean registdb){
		this.set(distBasePath, sourceBasePath, file, registdb);
	}
	
	public CopyFile(String distBasePath, File file, boolean registdb){
		String sourceBasePath = file.getParent();
		this.set(distBasePath, sourceBasePath, file, registdb);
	}

	public void set(String distBasePath, String sourceBasePath, File file, boolean registdb){
		this.registdb = registdb;
		this.fileName = file.getName();
		this.sourceBasePath = sourceBasePath;
		this.sourcePath = file.getAbsolutePath();
		// Expects the file's absolute path to start with sourceBasePath followed by one separator.
		// For example, base /a, file /a/b/c.txt and destination /d give dir /a/b, offset b/c.txt,
		// distPath /d/b/c.txt and distDirPath /d/b/ (which keeps the trailing separator).
		this.sourceDirPath = sourcePath.substring(0, sourcePath.length() - fileName.length() - 1);
		this.offsetPath = sourcePath.substring(sourceBasePath.length() + 1);
		this.distPath = distBasePath + File.separator + offsetPath;
		this.distDirPath = distPath.substring(0, distPath.length() - fileName.length());
	}

	public String getNoExtName() {
		String noext = this.fileName;
		// Cuts at the first dot, so book.v2.epub gives book; a name with no dot, or only a leading
		// one, is returned whole.
		int pos = noext.indexOf(".");
		if (pos > 0) {
			noext = noext.substring(0, pos);
		}
		return noext;
	}

	
}
