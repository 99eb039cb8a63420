/*
 * Collects the files to copy under a destination base directory and tracks the progress of that
 * copy in public flags and sizes. scanCopyFiles reads book records from the book content provider
 * and keeps the files that are outside the destination and not preinstalled. It then adds sibling
 * files and folders that share each book's name up to its first dot. It fills copyList and
 * totalSize, plus the source and destination directory lists sorted shortest first. clear() and
 * start() reset the flags; the code that drives the copy sets them.
 */
package jp.zensatec.ebireader.prefs;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;

public class CopyInfo {
	private static final String LOG_TAG = "prefs.CopyInfo";
	
	public long copySize = 0L;
	public long totalSize = 0L;
	
	public boolean running = false;
	public boolean cancel = false;
	public boolean createdir = false;
	public boolean filecopy = false;
	public boolean postreq = false;
	public boolean dbupdate = false;
	public boolean saved = false;
	public boolean sourceclean = false;
	
	public ArrayList<CopyFile> copyList = null;
	public ArrayList<String> sourceDirList = null;
	public ArrayList<String> distDirList = null;
	
	public CopyInfo() {
		this.clear();
	}

	public void clear(){
		this.copySize = 0L;
		this.totalSize = 0L;
		this.running = false;
		this.cancel = false;
		this.createdir = false;
		this.filecopy = false;
		this.postreq = false;
		this.dbupdate = false;
		this.saved = false;
		this.sourceclean = false;
	}

	/**
	 * Unlike clear(), this keeps totalSize, so the size counted by scanCopyFiles survives the
	 * start of the copy.
	 */
	public void start(){
		this.copySize = 0L;
		this.running = true;
		this.cancel = false;
		this.createdir = false;
		this.filecopy = false;
		this.postreq = false;
		this.dbupdate = false;
		this.saved = false;
		this.sourceclean = false;
	}

	public void scanCopyFiles(Context context, String distBasePath){
		
		HashMap<String,CopyFile> map = new HashMap<String,CopyFile>();
		File f;

		String[] projection = new String[] {
			    "_id",
			    "bookName",
			    "fileName",
			    "fileURI"
			};
		String select = "fileURI != ''";

		this.copyList = new ArrayList<CopyFile>();
		
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					EBookBook.CONTENT_URI,
					projection,
					select,
					null,
					null
					);
			// Returning here leaves copyList empty and the two directory lists as they were, which
			// is null on a first scan.
			if (cursor == null || cursor.getCount() < 1) {
				if (Build.VERBOSE) Log.d(LOG_TAG, "UpdateDatabase: no book found");
				return;
			}

			while(cursor.moveToNext()){
				int idx                = cursor.getColumnIndex("_id");
				int bookid             = cursor.getInt(idx);
				idx                    = cursor.getColumnIndex("bookName");
				String bookname        = cursor.getString(idx);
				idx                    = cursor.getColumnIndex("fileName");
				String fileName        = cursor.getString(idx);
				idx                    = cursor.getColumnIndex("fileURI");
				String fileUri         = cursor.getString(idx);

				if (fileName == null || fileUri == null)continue;
				// Books already under the destination base or inside the bundled preinstall assets
				// are skipped; both tests are substring matches on the URI.
				if (fileUri.contains(distBasePath))continue;
				if (fileUri.contains("/assets/preinstall/"))continue;
				
				f = new File(fileUri);
				if (!f.exists()) continue;

				totalSize += f.length();

				String filePath = f.getAbsolutePath();
				// The map is keyed by absolute path, so a file referenced by several rows gets
				// only one CopyFile.
				if (!map.containsKey(filePath)) {
					map.put(filePath, new CopyFile(distBasePath, f, true));
				}
			}

		} finally {
			Utils.close(cursor);
		}

		if (map.size() == 0) {
			this.copyList = new ArrayList<CopyFile>();
			return;
		}

		// The loop walks a snapshot of the book entries, so adding companion files to the map
		// inside it does not disturb the iteration.
		ArrayList<CopyFile> copyList = new ArrayList<CopyFile>(map.values());

		for (CopyFile cfile : copyList) {
			String noext = cfile.getNoExtName();

			// Companions are looked up in the book's own folder by their name up to the first dot.
			// For example, abc.epub matches the file abc.dat and the folder abc.
			File[] parentFiles = new File(cfile.sourceBasePath).listFiles();
			for (File sfile : parentFiles) {
				String name = sfile.getName();
				int pos = name.indexOf(".");
				if (pos > 0) {
					name = name.substring(0, pos);
				}
				if (noext.equals(name)) {
					if (sfile.isDirectory()) {
						try {
							ArrayList<File> files = scanDir(sfile, new ArrayList<File>());
							for (File tmpFile: files) {
								String filePath = tmpFile.getAbsolutePath();
								if (!map.containsKey(filePath)) {
									// Files inside a companion folder keep the book's folder as
									// their base, so a subpath such as abc/img/1.png is kept under
									// the destination. They are marked not to be registered in the
									// database.
									map.put(filePath, new CopyFile(distBasePath, cfile.sourceBasePath, tmpFile, false));
									totalSize += tmpFile.length();
								}
							}
						} catch (Exception e) {
							if (Build.VERBOSE) e.printStackTrace();
						}
					}else{
						String filePath = sfile.getAbsolutePath();
						if (!map.containsKey(filePath)) {
							map.put(filePath, new CopyFile(distBasePath, sfile, false));
							totalSize += sfile.length();
						}
					}
				}
			}
		}

		// Each source and destination directory appears once. Sorting by length puts a parent
		// before its children, for example /d/ before /d/abc/img/.
		this.copyList = new ArrayList<CopyFile>(map.values());
		HashMap<String,CopyFile> dirmap = new HashMap<String,CopyFile>();
		HashMap<String,CopyFile> distdirmap = new HashMap<String,CopyFile>();
		for (Map.Entry<String, CopyFile> entry: map.entrySet()) {
			CopyFile cfile = entry.getValue();
			if (!dirmap.containsKey(cfile.sourceDirPath)) {
				dirmap.put(cfile.sourceDirPath, cfile);
			}
			if (!distdirmap.containsKey(cfile.distDirPath)) {
				distdirmap.put(cfile.distDirPath, cfile);
			}
		}
		this.sourceDirList = new ArrayList<String>(dirmap.keySet());
		this.distDirList = new ArrayList<String>(distdirmap.keySet());

		Collections.sort(this.sourceDirList, new dirnameComp());
		Collections.sort(this.distDirList, new dirnameComp());

	}

	/**
	 * Appends every regular file under dir, depth first, to the given list and returns that same
	 * list; a missing path or a plain file adds nothing.
	 */
	private ArrayList<File> scanDir(File dir, ArrayList<File> files) throws IOException {
		if (!dir.exists() || !dir.isDirectory()) {
			return files;
		}
		File[] list = dir.listFiles();
		if(list != null) {
			for(File f:list) {
				if(f.isDirectory()) {
					files = scanDir(f, files);
				} else {
					files.add(f);
				}
			}
		}
		return files;
	}

	private final static class dirnameComp implements Comparator<String>{
		@Override
		public int compare(String p1, String p2) {
			return p1.length() - p2.length();
		}
	}

}
