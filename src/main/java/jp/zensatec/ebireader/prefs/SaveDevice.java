/*
 * Represents one storage location (display name, root path, total and free bytes, builtin flag, UI
 * selection flag) and, through static methods, finds candidate locations and moves book files
 * between them. getAllStorageLocations starts from getBuiltinPath and returns at most two entries,
 * builtin first when found. On API 19 and later it uses getExternalFilesDirs with a reflective
 * StorageManager fallback; earlier versions parse /proc/mounts and vold.fstab. save() stores the
 * chosen name and path and repoints Build.BOOK_DIR. A move shares one CopyInfo across copyFiles,
 * updateBookFileDevice and cleanFiles; the rollBack methods swap source and destination to undo
 * the copy and the database change.
 */
package jp.zensatec.ebireader.prefs;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.util.Support;

/**
 * 保存先情報
 * 
 *
 */
public class SaveDevice {
	/**
	 * Tag for the debug log calls in updateDBBookFile, which only run when Build.VERBOSE is set.
	 */
	private static final String LOG_TAG = "SaveDevice";

	/**
	 * Root that getBuiltinPath returns before API 9, and whenever no writable external directory
	 * is found.
	 */
	private static final String DEFAULT_SDCARD = "/mnt/sdcard";

	/**
	 * Used only by save() to open the settings editor.
	 */
	private Context mContext;
	private String _name = null;
	private String _path = null;
	private long _totalSize = 0;
	private long _freeSize = 0;
	private boolean _isBuiltin = false;

	/**
	 * Pure UI state: save() does not persist it.
	 */
	private boolean _selected = false;

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param builtin true=builtinである / false=SDカード である
	 */
	public SaveDevice(Context context, boolean builtin) {
		mContext = context;
		_isBuiltin = builtin;
	}

	/**
	 * builtin などの表示名を取得
	 * 
	 * @return 表示名
	 */
	public String getName() { 
		return _name; 
	}
	
	/**
	 * builtin などの表示名を設定
	 * 
	 * @param name 表示名
	 */
	public void setName(String name) {
		_name = name; 
	}

	/**
	 * パス名を取得
	 * 
	 * @return パス名
	 */
	public String getPath() { 
		return _path;
	}

	/**
	 * パス名を設定
	 * 
	 * @param path パス名
	 */
	public void setPath(String path) {
		_path = path; 
	}
	
	/**
	 * 保存場所の jp.zensatec のパス名を取得
	 * 
	 * @return パス名
	 */
	public String getEBIPath() {
		// Appends the app folder name to the device path, e.g. "/mnt/sdcard" becomes
		// "/mnt/sdcard/jp.zensatec". If no path is set, the result starts with "null".
		return _path + File.separator + "jp.zensatec"; 
	}
	
	/**
	 * 合計サイズを取得
	 * 
	 * @return サイズ
	 */
	public long getTotalSize() {
		return _totalSize; 
	}
	
	/**
	 * 合計サイズを設定
	 * 
	 * @param totalSize サイズ
	 */
	public void setTotalSize(long totalSize) {
		_totalSize = totalSize;
	}
	
	/**
	 * 空き容量を取得
	 * 
	 * @return 空き容量
	 */
	public long getFreeSize() {
		return _freeSize; 
	}
	
	/**
	 * 空き容量を設定
	 * 
	 * @param freeSize 空き容量
	 */
	public void setFreeSize(long freeSize) {
		_freeSize = freeSize; 
	}
	
	/**
	 * builtin かどうか
	 * 
	 * @return true=builtinである / false=SDカード である
	 */
	public boolean isBuiltin() {
		return _isBuiltin; 
	}
	
	/**
	 * builtin かどうかを設定
	 * 
	 * @param builtin true=builtinである / false=SDカード である
	 */
	public void setBuiltin(boolean builtin) {
		_isBuiltin = builtin; 
	}
	
	/**
	 * 選択状態かどうか
	 * 
	 * @return true=選択状態 / false=未選択
	 */
	public boolean isSelected() {
		return _selected; 
	}
	
	/**
	 * 選択状態かどうかを設定
	 * 
	 * @param selected 選択状態
	 */
	public void setSelected(boolean selected) {
		_selected = selected; 
	}
	
	/**
	 * 自身を保存場所として設定
	 */
	public void save() {
		// With a null or empty path, save() does nothing, so neither the stored settings nor
		// Build.BOOK_DIR change.
		if (_path != null && !_path.isEmpty()) {
			SettingsBase.Editor settings = SettingsMain.edit(mContext);
			settings.putString("current_savedevice_name", _name);
			settings.putString("current_savedevice_path", _path);
			settings.apply();

			// Sets the static book directory right away, so later reads of Build.BOOK_DIR see the
			// new location without re-reading settings.
			Build.BOOK_DIR = getEBIPath();
		}
	}


	
	
	
	/**
	 * Returns the child only if it exists and is a directory; a null or empty root, a missing
	 * entry, or a plain file with that name all give null.
	 */
	public File hasDir(String dirName) {
		if (_path != null && !_path.isEmpty()) {
			File f = new File(_path + File.separator + dirName);
			if (f.exists() && f.isDirectory()) {
				return f;
			}
		}
		return null;
	}
	
	/**
	 * jp.zensatec ディレクトリの有無を確認
	 * 
	 * @return true=ディレクトリあり / false=なし
	 */
	public boolean hasEBIDir() {
		return hasDir("jp.zensatec") != null;
	}
	
	/**
	 * jp.zensatec ディレクトリを作成
	 * 
	 * @throws IOException 異常が発生した場合
	 */
	public File createEBIDir() throws IOException {
		return createDir("jp.zensatec");
	}
	
	/**
	 * 引数で指定した名前のディレクトリを作成
	 * 
	 * @throws IOException 異常が発生した場合
	 */
	public File createDir(String name) throws IOException {
		// Returns null instead of throwing when no root path is set; an existing entry is returned
		// without calling mkdirs, and only a failed mkdirs throws.
		File dir = null;
		if (_path != null && !_path.isEmpty()) {
			dir = new File(_path, name);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					throw new IOException("Cannot create dir " + dir.getAbsolutePath());
				}
			}
		}
		return dir;
	}

	
	
	
	
	
	
	/**
	 * Resolution order: before API 9, always /mnt/sdcard; otherwise the primary external storage
	 * directory if it is writable, else /mnt/sdcard; then API 21+ prefers the first writable,
	 * non-removable app files directory, and API 19-20 the first writable one whose path starts
	 * with the path chosen so far. If nothing matches, that earlier path is returned.
	 */
	@TargetApi(21)
	public static String getBuiltinPath(Context context) {
		// 既定は /mnt/sdcard
		String path = DEFAULT_SDCARD;
		
		if (Support.getAPIVersion() < 9) {
			// API 9 未満の端末は強制 sdcard
			return path;
		}
		
		// 書き込み可能なら standard の sdcard を使う
		File sdcard = Environment.getExternalStorageDirectory();
		if (sdcard.exists() && sdcard.isDirectory() && sdcard.canWrite()) {
			path = sdcard.getAbsolutePath();
		}
		
		
		// On API 21+ the value returned is an app-specific files directory inside the volume, not
		// the volume root, so getEBIPath of the builtin device nests jp.zensatec under it.
		if (Support.getAPIVersion() >= 21) {
			// Lollipop 以降は取り外し不可のものを builtin とする
			File file[] = context.getExternalFilesDirs(null);
			if (file != null) {
				for (File f : file) {
					if (f != null && f.exists() && f.isDirectory() && f.canWrite() && !Environment.isExternalStorageRemovable(f)) {
						return f.getAbsolutePath();
					}
				}
			}
		} else if (Support.getAPIVersion() >= 19) {
			// KitKat 以降で builtin を検索
			File file[] = context.getExternalFilesDirs(null);
			if (file != null) {
				for (File f : file) {
					// indexOf(path) == 0 is a prefix test: with path "/storage/emulated/0",
					// "/storage/emulated/0/Android/data/p/files" matches, while a directory on a
					// second volume does not.
					if (f != null && f.exists() && f.isDirectory() && f.canWrite() && f.getAbsolutePath().indexOf(path) == 0) {
						return f.getAbsolutePath();
					}
				}
			}
		}
		
		return path;
	}

	
	
	/**
	 * Matches by exact string equality, so a subfolder of a device root, or any path not
	 * discovered, returns false; path must not be null.
	 */
	public static boolean isBuiltinPath(Context context, String path) {
		List<SaveDevice> list = getAllStorageLocations(context);
		Collections.sort(list, new savedeviceComp());
		for (SaveDevice sd : list) {
			if (path.equals(sd.getPath())) {
				return sd.isBuiltin();
			}
		}
		return false;
	}
	

	/**
	 * 保存先の一覧を取得
	 * ( KitKat 未満は /proc/mounts, vold.fstab から取得 )
	 * 
	 * @return 保存先リスト
	 */
	public static ArrayList<SaveDevice> getAllStorageLocations(Context context) {
		
		// KitKat 以降は getExternalFilesDirs を使う
		if (Support.getAPIVersion() >= 19) {
			return getAllStorageLocationsKITCAT(context); 
		}
	
		return getAllStorageLocationsLEGACY(context); 		
	}
	
	
	
	/**
	 * Builds the builtin entry first from getBuiltinPath, then adds at most one removable entry.
	 * Sizes come from getTotalSpace and getUsableSpace of the directory, which report the whole
	 * volume it is on.
	 */
	public static ArrayList<SaveDevice> getAllStorageLocationsKITCAT(Context context) {
		
		ArrayList<SaveDevice> list = new ArrayList<>();
		
		String label_sdcard = context.getString(R.string.label_sdcard);
		String basepath = getBuiltinPath(context);
		
		// builtin
		File builtin_file = new File(basepath);
		SaveDevice builtin = new SaveDevice(context, true);
		builtin.setName(context.getString(R.string.label_builtin_sdcard));
		builtin.setPath(builtin_file.getAbsolutePath());
		builtin.setTotalSize(builtin_file.getTotalSpace());
		builtin.setFreeSize(builtin_file.getUsableSpace());
		list.add(builtin);
				
		File[] files = context.getExternalFilesDirs(null);
		if (files != null && files.length > 0) {
			int i = 0;
			for (File file : files) {
				// The prefix test against basepath drops the builtin's own app directory, which
				// getExternalFilesDirs also lists, and anything below it.
				if (file != null && file.exists() && file.isDirectory() && file.canWrite() && file.getAbsolutePath().indexOf(basepath) != 0) {
					// builtin を除外
					
					String name = label_sdcard;
					// The counter only grows for accepted directories, but because the list is
					// capped at two, just the first one is ever added, under the plain label.
					if (i > 0) {
						name += "_"+ i;
					}
					i++;

					// Cap: builtin plus one card.
					if (list.size() < 2) {
						SaveDevice file_data = new SaveDevice(context, false);
						file_data.setName(name);
						file_data.setPath(file.getAbsolutePath());
						file_data.setTotalSize(file.getTotalSpace());
						file_data.setFreeSize(file.getUsableSpace());
						list.add(file_data);
					}
				}	 
			}
		}
		
		// The reflective volume scan runs only when the loop above added no card; its counter
		// restarts at 0.
		if (list.size() < 2) {
			// SDカードの検出が出来ず
			// super hack
			File[] removableStorages = getRemovables(context);
			if (removableStorages != null && removableStorages.length > 0) {
				int i = 0;
				for (File file : removableStorages) {
					if (file != null && file.exists() && file.isDirectory() && file.canWrite() && file.getAbsolutePath().indexOf(basepath) != 0) {
						// builtin 用は除外

						String name = label_sdcard;
						if (i > 0) {
							name += "_"+ i;
						}
						i++;
						
						if (list.size() < 2) {
							SaveDevice file_data = new SaveDevice(context, false);
							file_data.setName(name);
							file_data.setPath(file.getAbsolutePath());
							file_data.setTotalSize(file.getTotalSpace());
							file_data.setFreeSize(file.getUsableSpace());
							list.add(file_data);
						}
					}
				}
			}
		}

		return list;
	}
	
	
	/**
	 * Orders by path length, longest first; every path must be non-null, or getPath().length()
	 * throws NullPointerException.
	 */
	private final static class savedeviceComp implements Comparator<SaveDevice> {
		public int compare(SaveDevice lhs, SaveDevice rhs) {
			// 長い順
			return rhs.getPath().length() - lhs.getPath().length();
		}
	}
	
	
	
	/**
	 * Candidates are the builtin path plus each /proc/mounts mount point whose device starts with
	 * /dev/block/vold/. If /system/etc/vold.fstab exists, only candidates it also lists are kept.
	 * Mount points whose directory listing looks identical to an earlier one are dropped, and at
	 * most two entries are returned.
	 */
	public static ArrayList<SaveDevice> getAllStorageLocationsLEGACY(Context context) {
		String label_builtin = context.getString(R.string.label_builtin_sdcard);
		String label_sdcard = context.getString(R.string.label_sdcard);
		String basepath = getBuiltinPath(context);
		
		ArrayList<SaveDevice> list = new ArrayList<>();
		List<String> pathlist = new ArrayList<>(10);
		List<String> failsafe = new ArrayList<>(10);

		// basepath goes into both lists, so it is tried first and always survives the vold.fstab
		// filter.
		pathlist.add(basepath);
		failsafe.add(basepath);

		try {
			File file = new File("/proc/mounts");
			if (file.exists()) {
				Scanner in = new Scanner(file);
				try {
					while (in.hasNext()) {
						String line = in.nextLine();
						if (line.startsWith("/dev/block/vold/")) {
							String fields[] = line.split(" ");
							// The second space-separated field of a mounts line is the mount
							// point. A line with fewer fields throws, and the catch below ends the
							// scan, keeping the paths already added.
							if (! fields[1].equals(basepath)) {
								pathlist.add(fields[1]);
							}
						}
					}
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			if (Build.VERBOSE)  e.printStackTrace();
		}

		// これらも調べる
		boolean result = false;
		try {
			File file = new File("/system/etc/vold.fstab");
			if (file.exists()) {
				// Set as soon as the file exists, so the filter applies even if parsing later
				// fails partway through.
				result = true;
				Scanner in = new Scanner(file);
				try {
					while (in.hasNext()) {
						String line = in.nextLine();
						if (line.startsWith("dev_mount")) {
							String fields[] = line.split(" ");
							// The third field is taken as the path, and anything from the first
							// ':' on is cut, so "x:y" becomes "x".
							String fn = fields[2];
							if (fn.contains(":")) {
								fn = fn.substring(0, fn.indexOf(":"));
							}
							if (! fn.equals(basepath)) {
								failsafe.add(fn);
							}
						}
					}
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			if (Build.VERBOSE)  e.printStackTrace();
		}

		if (result) {
			// vold.fstab に無いパスは除外
			for (int i=0; i<pathlist.size(); i++) {
				String path = pathlist.get(i);
				if (! failsafe.contains(path)) {
					pathlist.remove(i);
					// Stepping back after remove keeps the index on the element that shifted into
					// slot i.
					i--;
				}
			}
		}

		failsafe.clear();
		failsafe = null;

		
		int sdcount = 0;
		List<String> resultList = new ArrayList<>(10);
		for (String path : pathlist) {
			File f = new File(path);
			if (f.exists() && f.isDirectory() && f.canWrite()) {
				// 同一ストレージの重複を中身で判定
				File[] files = f.listFiles();
				// The key lists each top-level entry's name hash and size, so two mount points
				// that expose the same storage give the same key and only the first one is kept.
				// Two empty volumes both give "[]", so the second is dropped.
				String key = "[";
				if (files != null) {
					for (File ff : files) {
						key += ff.getName().hashCode() +":"+ ff.length() +", ";
					}
				}
				key += "]";
				
				if (! resultList.contains(key)) {
					resultList.add(key);
					
					String name = label_sdcard;
					// Only an exact match with basepath is labelled and flagged builtin; every
					// other entry gets the card label, with "_1", "_2" and so on after the first.
					if (basepath.equals(f.getPath())) {
						name = label_builtin;
					} else {
						if (sdcount > 0) {
							name += "_"+ sdcount;
						}
						sdcount++;
					}

					if (list.size() < 2) {
						SaveDevice sd = new SaveDevice(context, basepath.equals(f.getPath()));
						sd.setName(name);
						sd.setPath(f.getPath());
						sd.setTotalSize(f.getTotalSpace());
						sd.setFreeSize(f.getUsableSpace());
						list.add(sd);
					}
				}
			}
		}

		pathlist.clear();
		pathlist = null;

		// Runs when no candidate was usable, for example when basepath is not writable, so the
		// caller always gets at least one entry.
		if (list.isEmpty()) {
			SaveDevice sd = new SaveDevice(context, true);
			sd.setName(label_builtin);
			// This is the platform's android.os.Build, not the app's Build class imported above.
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				File f = Environment.getExternalStorageDirectory();
				sd.setPath(f.getPath());
				sd.setTotalSize(f.getTotalSpace());
				sd.setFreeSize(f.getUsableSpace());
			} else {
				sd.setPath(basepath);
				sd.setTotalSize(0);
				sd.setFreeSize(0);
			}
			list.add(sd);
		}

		return list;
	}

	
	
	
  // super hack
  private static File[] getRemovables(Context context) {
  	// Calls getVolumeList on the StorageManager and isRemovable/getPath on each volume through
  	// reflection; getDeclaredMethod looks only at the runtime class itself. Any exception, such as
  	// a missing method, makes the whole call return null, which the caller treats like no volumes.
  	try {
  		List<File> results = new ArrayList<>();

  		java.lang.reflect.Method getVolumeList;
  		java.lang.reflect.Method getPath;
  		java.lang.reflect.Method isRemovable;

  		Object volume;
  		Object volumes[];

  		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
  		getVolumeList = sm.getClass().getDeclaredMethod("getVolumeList");
  		volumes = (Object[]) getVolumeList.invoke(sm);

  		for (int i = 0; i < volumes.length; i++) {
  			volume = volumes[i];
  			isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
  			boolean removable = (Boolean) isRemovable.invoke(volume);
  			if (removable) {
  				getPath = volume.getClass().getDeclaredMethod("getPath");
  				String path = (String) getPath.invoke(volume);
  				File file = new File(path);
  				// isDirectory is false for a missing path, so non-existent volumes are skipped
  				// here.
  				if (file.isDirectory() && file.canWrite()) {
  					results.add(file);
  				}
  			}
  		}

  		return results.toArray(new File[results.size()]);

  	} catch (Exception ex) {}

  	return null;
  }
	


	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Points database rows at their new location after a copy; only entries with registdb set are
	 * touched.
	 */
	public static void updateBookFileDevice(Context context, CopyInfo copyInfo) {
		for (CopyFile cf : copyInfo.copyList) {
			if (cf.registdb) {
				updateDBBookFile(context, cf.sourcePath, cf.distPath);
			}
		}
	}


	/**
	 * Every row whose fileURI equals path exactly gets new_path; fileName is read only for the
	 * null check, and rows with a null fileName or fileURI are skipped. A failed update for one
	 * row is logged and the loop moves on, and the cursor is closed in finally either way.
	 */
	private static void updateDBBookFile(Context context, String path, String new_path) {
		String[] project = new String[] { "_id", "bookName", "fileName", "fileURI" };

		Cursor c = null;
		StringBuilder where = new StringBuilder();
		where.append("fileURI");
		where.append(" = ?");

		try {
			// String.valueOf turns a null path into the literal "null", so the query then matches
			// nothing in the usual case.
			c = context.getContentResolver().query(EBookBook.CONTENT_URI, project, where.toString(), new String[] { String.valueOf(path) }, null);
			
			if (c == null || c.getCount() < 1) {
				if (Build.VERBOSE)  Log.d(LOG_TAG, "UpdateDatabase: no book found");
				
			} else {

				while (c.moveToNext()) {
					int id = c.getInt(c.getColumnIndex("_id"));
					String book_name = c.getString(c.getColumnIndex("bookName"));
					String tmp_file = c.getString(c.getColumnIndex("fileName"));
					String uri = c.getString(c.getColumnIndex("fileURI"));

					if (Build.VERBOSE)  Log.d(LOG_TAG, book_name +" "+ uri);
					
					if (tmp_file == null || uri == null) {
						continue;
					}

					try {
						// filename は基本的に変えない
						
						ContentValues values = new ContentValues();
						values.put("fileURI", new_path);
	
						// Each update targets a single row by appending its _id to the content
						// URI.
						Uri uriUpdate = ContentUris.withAppendedId(EBookBook.CONTENT_URI, id);
						int count = context.getContentResolver().update(uriUpdate, values, null, null);
						if (Build.VERBOSE)  Log.d(LOG_TAG, "update count: "+ count);
						
					} catch (Exception e) {
						if (Build.VERBOSE)  e.printStackTrace();
					}
				}
			}
		
		} finally {
			Utils.close(c); c = null;
		}
	}

	
	
	
	
	
	
	
	
	/**
	 * All destination directories are created before any file is copied, so a mkdirs failure
	 * throws before anything is written. Files are then copied in list order. copySize adds up
	 * over every file, so totalSize must be the sum of all file sizes for the progress to reach
	 * 100. On cancel, copying stops between buffers and may leave a partly written destination
	 * file.
	 */
	public static void copyFiles(Context context, ProgressDialog dlg, CopyInfo copyInfo) throws IOException {
		if (copyInfo.cancel)  return;

		// コピー先のディレクトリを作成
		for (String dirpath : copyInfo.distDirList) {
			File newdir = new File(dirpath);
			if (! newdir.exists()) {
				if (! newdir.mkdirs()) {
					throw new IOException("Cannot create dir "+ newdir.getAbsolutePath());
				}
			}
		}
		
		// コピー
		for (CopyFile copyFile : copyInfo.copyList) {
			if (copyInfo.cancel)  break;
			// A missing source throws FileNotFoundException, which stops the remaining copies.
			InputStream inStream = new FileInputStream(copyFile.sourcePath);
			OutputStream outStream = openOutput(inStream, new File(copyFile.distPath));
			copyFile(inStream, outStream, dlg, copyInfo);
		}
	}

	
	
	public static void copyFile(String sourcefile, String distfile, ProgressDialog dlg, CopyInfo copyInfo) throws IOException {
		File source = new File(sourcefile);
		File dist = new File(distfile);
		InputStream inStream = new FileInputStream(source);
		OutputStream outStream = openOutput(inStream, dist);
		copyFile(inStream, outStream, dlg, copyInfo);
	}

	/**
	 * If the destination cannot be opened, the input is closed before rethrowing, so the caller is
	 * not left holding an open stream.
	 */
	private static OutputStream openOutput(InputStream inStream, File dist) throws IOException {
		try {
			return new FileOutputStream(dist);
		} catch (IOException e) {
			inStream.close();
			throw e;
		}
	}

	
	
	/**
	 * Copies in 8 KB chunks until read returns 0 or -1. Progress is copySize*100/totalSize: after
	 * 4096 of 16384 bytes it shows 25. With a totalSize of 0 the division gives Infinity, which
	 * the int cast turns into Integer.MAX_VALUE. A null copyInfo turns off both progress reporting
	 * and cancelling.
	 */
	public static void copyFile(InputStream inStream, OutputStream outStream, ProgressDialog dlg, CopyInfo copyInfo) throws IOException {
		byte[] buffer = new byte[8192];
		int readSize = 0;

		try {
			while ((readSize = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, readSize);

				if (copyInfo != null) {
					copyInfo.copySize += readSize;
					if (dlg != null) {
						dlg.setProgress((int)((double)(copyInfo.copySize * 100L) / (double) copyInfo.totalSize));
					}

					if (copyInfo.cancel) {
						break;
					}
				}
			}
		} finally {
			// The nested finally still closes the output when closing the input throws.
			try {
				inStream.close();
			} finally {
				outStream.close();
			}
		}
	}

	
	
	
	/**
	 * Run after a copy to remove the sources. If cancelled, the sources stay in place. Directories
	 * are removed in reverse list order, and the builtin jp.zensatec folder itself is always
	 * kept.
	 */
	public static void cleanFiles(Context context, CopyInfo copyInfo) throws IOException {
		if (copyInfo.cancel)  return;

		// file 削除
		for (CopyFile copyFile : copyInfo.copyList) {
			File file = new File(copyFile.sourcePath);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		}
		
		// dir 削除
		String builtinPath = getBuiltinPath(context) + File.separator + "jp.zensatec";
		for (int i = copyInfo.sourceDirList.size() - 1; i >= 0; i--) {
			String dirpath = copyInfo.sourceDirList.get(i);
			if (!builtinPath.equals(dirpath)) {
				File dir = new File(dirpath);
				// deleteDir is recursive, so this also removes anything in the folder that was not
				// in copyList.
				deleteDir(dir);
			}
		}
	}

	
	
	
	
	
	
	/**
	 * Same as updateBookFileDevice with the arguments swapped, so rows that now hold distPath
	 * point back to sourcePath.
	 */
	public static void rollBackBookFileDevice(Context context, CopyInfo copyInfo) {
		for (CopyFile cf : copyInfo.copyList) {
			if (cf.registdb) {
				updateDBBookFile(context, cf.distPath, cf.sourcePath);
			}
		}
	}

	
	
	
	/**
	 * Recreates the source directories, then copies each destination file back over its source
	 * path. No progress is shown and cancel is not checked, because copyInfo is not passed to
	 * copyFile.
	 */
	public static void rollBackCopyFiles(Context context, CopyInfo copyInfo) throws IOException {
		// コピー元のディレクトリを作成
		for (String dirpath : copyInfo.sourceDirList) {
			File newdir = new File(dirpath);
			if (! newdir.exists()) {
				if (! newdir.mkdirs()) {
					throw new IOException("Cannot create dir "+ newdir.getAbsolutePath());
				}
			}
		}
		
		// コピー
		for (CopyFile copyFile : copyInfo.copyList) {
			InputStream inStream = new FileInputStream(copyFile.distPath);
			OutputStream outStream = openOutput(inStream, new File(copyFile.sourcePath));
			copyFile(inStream, outStream, null, null);
		}
	}

	
	
	
	
	/**
	 * Deletes the copied files. A destination directory is then removed only if it is empty,
	 * walking the list backwards. The builtin jp.zensatec folder is kept.
	 */
	public static void rollBackCleanFiles(Context context, CopyInfo copyInfo) throws IOException {
		// file 削除
		for (CopyFile copyFile : copyInfo.copyList) {
			File file = new File(copyFile.distPath);
			// Missing destination files are skipped, and the result of delete is not used.
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		}
		
		// dir 削除
		String basepath = getBuiltinPath(context) + File.separator + "jp.zensatec";
		for (int i = copyInfo.distDirList.size() - 1; i >= 0; i--) {
			String dirpath = copyInfo.distDirList.get(i);
			if (!basepath.equals(dirpath)) {
				File dir = new File(dirpath);
				if (dir.exists() && dir.isDirectory()) {
					File[] files = dir.listFiles();
					// A null listing also counts as empty, so the directory is passed to
					// deleteDir.
					if (files == null || files.length == 0) {
						deleteDir(dir);
					}
				}
			}
		}
	}
	
	
	
	
	/**
	 * Depth-first delete: only a file that fails to delete throws, and the message names its
	 * parent directory. Results of removing directories are not used.
	 */
	public static void deleteDir(File dir) throws IOException {
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDir(file);
					} else {
						if (!file.delete()) {
							throw new IOException("Cannot remove dir "+ dir.getAbsolutePath());
						}
					}
				}
			}
			dir.delete();
		}
	}





	
	
	
	/**
	 * Builds a text dump of the df output, /proc/mounts, vold.fstab and the discovered paths. The
	 * paths are joined with no separator between them.
	 */
	public static String debugScan(Context context) {
		String text = "";
		
		text += "\n\n========= df =========\n";
		text += debugCommanExec(new String[]{ "df" });

		text += "\n========= /proc/mounts =========\n";
		text += debugCommanExec(new String[]{ "cat", "/proc/mounts" });
		
		text += "\n========= /system/etc/vold.fstab =========\n";
		text += debugCommanExec(new String[]{ "cat", "/system/etc/vold.fstab" });
		
		text += "\n========= device result =========\n";
		ArrayList<SaveDevice> list = getAllStorageLocations(context);
		for (SaveDevice sd : list) {
			text += sd.getPath();
		}

		text += "\n\n";
		
		return text;
	}

	
	
	
	
	
	/**
	 * Returns the command's standard output, or its error output when the output is empty. Any
	 * exception makes it return whatever was read so far, possibly null.
	 */
	public static String debugCommanExec(String[] command) {
		String result = null;
		InputStream stdin = null;
		InputStream stderr = null;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
			stdin = process.getInputStream();
			result = debugReadInputStream(stdin);
			if (result == null || result.equals("")) {
				stderr = process.getErrorStream();
				String errResult = debugReadInputStream(stderr);
				result = errResult;
			}
			if (process != null) {
				process.destroy();
				process = null;
			}
		} catch (Exception e) {
		}
		return result;
	}
	

	/**
	 * Reads line by line and adds "\n" after each line; closing the BufferedReader also closes the
	 * stream passed in.
	 */
	private static String debugReadInputStream(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
      
    InputStreamReader ir = null;
    BufferedReader br = null;
    try {
      ir = new InputStreamReader(in);
      br = new BufferedReader(ir);
      String data;
      while ((data = br.readLine()) != null) {
        sb.append(data + "\n");
      }
    } finally {
    	if (br != null) {
    		br.close();
    		br = null;
    	}
    }
    
    return sb.toString();
	}

	
}
