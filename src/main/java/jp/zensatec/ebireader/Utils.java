/*
 * Shared static helpers for the app. Their main job is registering book files into the books
 * provider, with the book header read through EBook or EbiPre. They also delete book files
 * together with their private thumbnail and spine images, wrap CustomAlert dialogs to report
 * closing through a Handler, compute EnvID and the affiliate ID, compare versions, and provide
 * small close and sleep helpers. Registration flows from registBooks or the download overload into
 * the full registerBook. That calls readHeader, which fills values and saves PNGs named by
 * imageName, then updates a known or matching record or inserts a new one. deleteLocalFile later
 * removes those PNGs by the same names.
 */
package jp.zensatec.ebireader;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import com.telledex.androidlib.util.AndroidInfo;


import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import jp.zensatec.ebireader.book.EnvID2;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.util.Support;
import jp.zensatec.ebireader.util.UniqueID;
import jp.zensatec.libebook.book.EBook;
import jp.zensatec.libebook.book.EbiPre;

/**
 * 共通処理 (書籍のDB登録、ファイル削除、ダイアログ表示、EnvID/affil の取得など)。
 */
public class Utils {

	private static final String LOG_TAG = "Utils";

	/** 現在の書籍レコードのバージョン (UpdateDBFunc はこれより古いレコードを登録し直す) */
	private static final int DB_VER = 26;

	/** registerBook の mode: 既存レコード(id)を書籍ファイルから登録し直す */
	public static final int REGISTER_UPDATE = 1;
	/** registerBook の mode: 既存レコード(id)を別の書籍ファイルに置き換える */
	public static final int REGISTER_REPLACE = 2;
	/** registerBook の mode: ダウンロード完了 (downloadDate を設定) */
	public static final int REGISTER_DOWNLOADED = 4;

	/** 書籍ファイルの拡張子 (registBooks が登録する) */
	private static final String[] BOOK_SUFFIXES = { ".ebi", ".ebija", ".ebix", ".ebipre" };

	/** 改行を取り除く入力フィルタ */
	public static final InputFilter[] noLinebreakFilter = { new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			// Returning null accepts the input unchanged. When a CR or LF appears, the whole
			// inserted range comes back with them stripped, so pasting "a\nb" inserts "ab";
			// toString drops any spans on that text.
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (c == '\n' || c == '\r') {
					return source.subSequence(start, end).toString().replaceAll("[\r\n]", "");
				}
			}
			return null;
		}
	} };

	/** 拡張子で選ぶ FilenameFilter */
	public static class SuffixFilter implements FilenameFilter {
		private final String mSuffix;

		public SuffixFilter(String suffix) {
			mSuffix = suffix;
		}

		@Override
		public boolean accept(File dir, String name) {
			// Case-sensitive suffix match, so ".EBI" does not pass a ".ebi" filter.
			return name.endsWith(mSuffix);
		}
	}

	/**
	 * Ignores null and swallows close failures, printing them only when verbose. This lets it sit
	 * in finally blocks without replacing an exception already in flight.
	 */
	public static void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
			if (Build.VERBOSE) e.printStackTrace();
		}
	}

	public static void close(Cursor c) {
		// Skips cursors already closed, as well as null.
		if (c != null && !c.isClosed()) c.close();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see the interruption;
			// the sleep just ends early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 端末の EnvID。USE_NEW_ENV なら EnvID2 (secret 4.0)、そうでなければ旧形式 (EnvID)。
	 * EnvID2 が生成できない場合 (このコピーでは定数が空) も旧形式。引数は prefs.EnvIDViewer と同じ。
	 */
	public static String getEnvID(Context context) {
		// The old-format EnvID is used whenever USE_NEW_ENV is off. Otherwise EnvID2 is built from
		// its secret, the device ID (only if valid), the Wi-Fi MAC, ANDROID_ID and the package
		// version.
		if (!BuildConfig.USE_NEW_ENV) {
			return new EnvID(context).getEnvID();
		}
		UniqueID uid = new UniqueID(context);
		String did = uid.getDeviceID();
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String envID = new EnvID2(EnvID2.genSecret(context), UniqueID.isValidDeviceID(did) ? did : null,
				uid.getWifiMac(), androidId, Support.getPackageVersion(context)).getEnvID();
		if (Build.VERBOSE) Log.d(LOG_TAG, "getEnvID: " + envID);
		// A null result from EnvID2 falls back to the old format, so callers always get some EnvID
		// string.
		return envID != null ? envID : new EnvID(context).getEnvID();
	}

	/** アフィリエイトID (release 1..29 または保存済みの affil_id, 2桁)。無ければ "" */
	public static String getAffil(Context context) {
		return getAffil(context, Build.VERBOSE);
	}

	public static String getAffil(Context context, boolean verbose) {
		int rel = Support.getPackageRelease(Support.getPackageVersion(context));
		// Only releases from 1 up to OEM_RELEASE minus one yield an ID, zero-padded to two digits:
		// release 7 gives "07", and release 0 or anything at or above OEM_RELEASE gives "". Stored
		// preferences are never read here.
		String affil = (rel > 0 && rel < ebiReaderApp.OEM_RELEASE) ? String.format("%02d", rel) : "";
		if (verbose) Log.d(LOG_TAG, "getAffil: " + affil);
		return affil;
	}

	/**
	 * ドット区切りのバージョンを数値で比較する。null/空は最も古いとみなす。
	 * @return a が新しければ正、同じなら 0、古ければ負
	 */
	public static int compareVersion(String a, String b) {
		boolean na = (a == null || a.isEmpty());
		boolean nb = (b == null || b.isEmpty());
		// Null and empty rank lowest. Two of them give 0-0 = 0, and one of them against a real
		// version gives -1 or 1 depending on the side.
		if (na || nb) return (na ? 0 : 1) - (nb ? 0 : 1);
		// Missing trailing parts count as 0, so "1.2" equals "1.2.0". Parts compare numerically,
		// so "2.10" is newer than "2.9".
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = (i < pa.length) ? leadingNumber(pa[i]) : 0;
			int vb = (i < pb.length) ? leadingNumber(pb[i]) : 0;
			if (va != vb) return (va < vb) ? -1 : 1;
		}
		return 0;
	}

	private static int leadingNumber(String s) {
		int n = 0;
		// Reads only leading digits, so "5b" gives 5 and a part with no digits gives 0. It stops
		// adding digits once n reaches 100000000, which keeps the result at most 999999999, inside
		// int range.
		for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)) && n < 100000000; i++) {
			n = n * 10 + (s.charAt(i) - '0');
		}
		return n;
	}

	/** 端末情報を SettingsMain の "device_info" に保存する */
	public static void saveDeviceInfo(Context context) {
		String info = AndroidInfo.getDeviceInfo();
		if (Build.VERBOSE) Log.d(LOG_TAG, "saveDeviceInfo: " + info);
		// apply writes the preference asynchronously and reports no failure.
		SettingsMain.edit(context).putString("device_info", info).apply();
	}

	// ---- ダイアログ ----

	/** エラーダイアログ。handler があれば閉じたときに空メッセージ(0)を送る */
	public static void displayError(Activity activity, int resId) {
		displayError(activity, resId, null);
	}

	public static void displayError(Activity activity, int resId, Handler handler) {
		CustomAlert.showError(activity, resId, sendOnClose(handler, 0));
	}

	/** 情報ダイアログ。handler があれば閉じたときに空メッセージ(0)を送る */
	public static void displayInfo(Activity activity, int resId) {
		displayInfo(activity, resId, null);
	}

	public static void displayInfo(Activity activity, int resId, Handler handler) {
		CustomAlert.showInfo(activity, resId, sendOnClose(handler, 0));
	}

	public static void displayInfoMessage(Activity activity, String message) {
		CustomAlert.showInfo(activity, message, null);
	}

	/** アイコン・タイトル付きダイアログ。閉じたときに handler へ what を送る */
	public static void displayMessage(Activity activity, int icon, int title, String message,
			Handler handler, int what) {
		CustomAlert.showDialog(activity, icon, title, message, sendOnClose(handler, what));
	}

	/** OK でもキャンセル(戻る)でも handler に what を送る: 呼び出し側は閉じたことだけを待っている */
	private static CustomAlert.Callback sendOnClose(final Handler handler, final int what) {
		// Without a handler no callback is attached, so the dialog reports nothing. With one, the
		// same what is sent whether the user chose OK or backed out.
		if (handler == null) return null;
		return new CustomAlert.Callback() {
			@Override
			public void onClick(boolean selected) {
				handler.sendEmptyMessage(what);
			}
		};
	}

	// ---- ファイル ----

	/** ファイルを削除する。ディレクトリは中身ごと削除する */
	public static void deleteFile(File f) {
		// Depth-first: children go before their directory, because File.delete removes only empty
		// directories. listFiles returns null for plain files and unreadable paths, which ends the
		// recursion there.
		if (f == null) return;
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) deleteFile(c);
		}
		if (f.exists() && !f.delete() && Build.VERBOSE) Log.w(LOG_TAG, "unable to delete " + f);
	}

	/**
	 * 書籍のローカルファイルを削除する。
	 * @param path 書籍ファイル (fileURI)。assets 内は削除しない。.ebipre はページ用ディレクトリ、
	 *        .part は .page/.pmag も削除する
	 * @param image サムネイル (アプリ領域のファイル名。http の場合は削除しない)。背表紙 *_s.png も削除
	 * @param spineUrl 背表紙 (アプリ領域のファイル名の場合のみ削除)
	 */
	public static void deleteLocalFile(Context context, String path, String image, String spineUrl) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "deleteLocalFile: " + path + " " + image + " " + spineUrl);
		// Files whose path starts with the assets prefix are never touched. For .ebipre, the
		// directory named by the path minus that suffix is removed too. For .part, siblings are
		// also removed: "d/a.ebix.part" gives "d/a.ebix.page" and "d/a.ebix.pmag".
		if (path != null && !path.startsWith(EBook.ANDROID_ASSETS)) {
			if (path.endsWith(EBook.SUFFIX_EBIPRE)) {
				deleteFile(new File(path.substring(0, path.length() - EBook.SUFFIX_EBIPRE.length())));
			} else if (path.endsWith(".part")) {
				deleteFile(new File(path.replace(".part", ".page")));
				deleteFile(new File(path.substring(0, path.lastIndexOf('.')) + ".pmag"));
				deleteFile(new File(path.replace(".ebix", ".pmag")));
			}
			deleteFile(new File(path));
		}
		deletePrivateFile(context, image);
		// Derives the spine name the same way readHeader saves it: "abc.png" becomes "abc_s.png".
		if (image != null && image.endsWith(".png")) {
			deletePrivateFile(context, image.replace(".png", "_s.png"));
		}
		deletePrivateFile(context, spineUrl);
	}

	private static void deletePrivateFile(Context context, String name) {
		// Only bare names in the app's private files are deleted. Null or empty names, URLs and
		// anything holding a path separator are left alone.
		if (name == null || name.isEmpty() || name.startsWith("http") || name.contains(File.separator)) {
			return;
		}
		context.deleteFile(name);
	}

	/** dir 以下 (サブディレクトリを含む) の suffix で終わるファイルを削除する */
	public static void clearFiles(Context context, String dir, String suffix, boolean verbose) {
		File[] files = new File(dir).listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) {
				clearFiles(context, f.getPath(), suffix, verbose);
			} else if (f.getName().endsWith(suffix)) {
				if (verbose) Log.d(LOG_TAG, "clearFiles: " + f);
				f.delete();
			}
		}
	}

	// ---- 書籍の登録 ----

	/**
	 * dir 内の書籍ファイルを全て新規登録する (registerBook mode 0)。
	 * @param folder 登録先フォルダ
	 * @param isNew registerBook の isNew
	 */
	public static void registBooks(Context context, String dir, String envID, int folder, boolean isNew) {
		// Registers each regular file with a book suffix in mode 0, with no name or author
		// fallback and no URL. A failure on one file is logged and the loop continues. Mode 0
		// matches records by book ID, so rerunning it updates those records rather than adding
		// duplicates.
		File[] files = new File(dir).listFiles();
		if (files == null) return;
		for (File f : files) {
			if (!f.isFile() || !isBookFile(f.getName())) continue;
			try {
				Uri uri = registerBook(context, 0, dir, envID, f.getName(), folder, null, null, null,
						isNew, null, null, 0);
				if (Build.VERBOSE) Log.d(LOG_TAG, "registBooks: " + f.getName() + " => " + uri);
			} catch (Exception e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
		}
	}

	private static boolean isBookFile(String name) {
		for (String s : BOOK_SUFFIXES) {
			if (name.endsWith(s)) return true;
		}
		return false;
	}

	/**
	 * ダウンロードした書籍を登録する (EBIDownloadService)。mode は REGISTER_DOWNLOADED。
	 * @param kind 登録先フォルダ (新規レコードの場合)
	 * @param bbDate 本棚追加日
	 * @param url ダウンロードURI (null 可)
	 * @param condition 書籍の状態 (トランク)
	 */
	public static Uri registerBook(Context context, String dir, String envID, String file, int kind,
			String bbDate, String url, String condition, boolean verbose) {
		ContentValues values = new ContentValues();
		// The BBDATE key is present even when bbDate is null, so registerBook's default today's
		// date is not applied on insert. Any exception becomes a null return.
		values.put(EBookBook.BBDATE, bbDate);
		if (condition != null) values.put(EBookBook.CONDITION, condition);
		try {
			return registerBook(context, 0, dir, envID, file, kind, null, null, null, false, url,
					values, REGISTER_DOWNLOADED);
		} catch (Exception e) {
			if (verbose) e.printStackTrace();
			return null;
		}
	}

	public static Uri registerBook(Context context, int id, String dir, String envID, String file,
			int kind, String name, String author, String isbn, boolean isNew, String url,
			ContentValues values, int mode) throws Exception {
		return registerBook(context, id, dir, envID, file, kind, name, author, isbn, isNew, url,
				values, mode, null);
	}

	/**
	 * 書籍ファイルのヘッダ (書名、著者、書籍ID、ページ数、形式、サムネイル...) を読み、
	 * EBookProviderHB の books に登録する。
	 *
	 * @param id mode 1/2 で更新するレコードの _id
	 * @param dir 書籍のディレクトリ。null なら file がパス (プリインストールの "/assets/preinstall/...")
	 * @param envID 書籍を開く EnvID
	 * @param file ファイル名 (fileName に保存)
	 * @param kind 新規レコードのフォルダ (0 なら 2: ライブラリ)
	 * @param name/author ヘッダに無い場合の書名/著者
	 * @param isbn 未使用 (books に列が無い)
	 * @param isNew 新規購入 (recentBuy に現在時刻)
	 * @param url ダウンロードURI (downloadURI に保存)
	 * @param values 追加の列 (books の列のみ保存)。.ebipre の場合は pageEbixFile/pageEbixPath/altEbixURL
	 *        (文字サイズ fontSize のページファイル) をここに返す
	 * @param mode 0: 新規 (同じ書籍IDのレコードがあれば更新)、1: id を登録し直す、2: id を置き換える、
	 *        4: 0 と同じでダウンロード完了 (downloadDate を設定)
	 * @param log 処理ログの追記先 (null 可)
	 * @return 登録したレコードの Uri。登録できなければ null
	 */
	public static Uri registerBook(Context context, int id, String dir, String envID, String file,
			int kind, String name, String author, String isbn, boolean isNew, String url,
			ContentValues values, int mode, StringBuffer log) throws Exception {
		// A null dir means file already holds the full path, as with preinstalled books.
		final String path = (dir == null) ? file : dir + File.separator + file;
		if (Build.VERBOSE) Log.d(LOG_TAG, "registerBook: id=" + id + " path=" + path + " kind=" + kind + " mode=" + mode);
		appendLog(log, "registerBook: " + path + " mode=" + mode);

		// Works on a copy so the caller's values are not filtered. Keys that are not books columns
		// are dropped from the copy, but they stay in values, where readHeader can read FONT_SIZE
		// and write the page-file results.
		final ContentValues cv = (values == null) ? new ContentValues() : new ContentValues(values);
		Set<String> columns = new HashSet<String>();
		for (String[] col : EBookBook.COLUMNS) columns.add(col[0]);
		// Iterates over a snapshot of the keys, because removing entries while iterating the live
		// key set would fail.
		for (String key : new HashSet<String>(cv.keySet())) {
			if (!columns.contains(key)) cv.remove(key);
		}
		// Header fields are written after the caller's values and override them. name and author
		// fill in only when the header had none.
		readHeader(context, path, envID, cv, values);
		if (!cv.containsKey(EBookBook.BOOK_NAME) && name != null) cv.put(EBookBook.BOOK_NAME, name);
		if (!cv.containsKey(EBookBook.WRITER) && author != null) cv.put(EBookBook.WRITER, author);
		cv.put(EBookBook.FILE_NAME, file);
		cv.put(EBookBook.FILE_URI, path);
		cv.put(EBookBook.DB_VER, DB_VER);
		if (url != null) cv.put(EBookBook.DOWNLOAD_URI, url);
		if (isNew) cv.put(EBookBook.RECENT_BUY, System.currentTimeMillis());
		// Tests the REGISTER_DOWNLOADED bit: mode 4 stamps the download time and resets
		// DOWNLOAD_STATUS to 0.
		if ((mode & REGISTER_DOWNLOADED) != 0) {
			cv.put(EBookBook.DOWNLOAD_DATE, System.currentTimeMillis());
			cv.put(EBookBook.DOWNLOAD_STATUS, 0);
		}

		Uri uri = null;
		// A known id is used only for modes 1 and 2 with id above 0. Every other case, including
		// mode 1 with id 0, looks the record up by book ID, so modes 0 and 4 also update an
		// existing record.
		if ((mode & (REGISTER_UPDATE | REGISTER_REPLACE)) != 0 && id > 0) {
			uri = ContentUris.withAppendedId(EBookBook.CONTENT_URI, id);
		} else {
			uri = findBook(context, cv.getAsString(EBookBook.BOOK_ID));
		}
		if (uri != null) {
			int n = context.getContentResolver().update(uri, cv, null, null);
			appendLog(log, "update " + uri + " rows=" + n);
			// A matched record that updates 0 rows returns null; it never falls back to insert.
			return (n > 0) ? uri : null;
		}
		// Folder and the default shelf date are set only on insert, so an update never moves a
		// book between folders. A kind of 0 or less means folder 2.
		cv.put(EBookBook.FOLDER, (kind > 0) ? kind : 2);
		if (!cv.containsKey(EBookBook.BBDATE)) {
			cv.put(EBookBook.BBDATE, android.text.format.DateFormat.format("yyyy/MM/dd", System.currentTimeMillis()).toString());
		}
		uri = context.getContentResolver().insert(EBookBook.CONTENT_URI, cv);
		appendLog(log, "insert " + uri);
		return uri;
	}

	/** 同じ書籍IDのレコード (非表示のプリインストールを含む) */
	private static Uri findBook(Context context, String bookId) {
		// A header without a book ID can never match, so that book is always inserted.
		if (bookId == null) return null;
		Cursor c = null;
		try {
			// Searches the preinstall URI so hidden preinstalled records are found too. The first
			// match is returned as a CONTENT_URI row so the update goes through the normal table.
			c = context.getContentResolver().query(EBookBook.PREIN_CONTENT_URI, new String[] { EBookBook._ID },
					EBookBook.BOOK_ID + "=?", new String[] { bookId }, null);
			if (c != null && c.moveToFirst()) {
				return ContentUris.withAppendedId(EBookBook.CONTENT_URI, c.getLong(0));
			}
		} finally {
			close(c);
		}
		return null;
	}

	/** 書籍ヘッダを cv に入れ、サムネイル・背表紙をアプリ領域に PNG で保存する */
	private static void readHeader(Context context, String path, String envID, ContentValues cv,
			ContentValues out) throws Exception {
		// A null envID opens the book with an empty key instead.
		final String key = (envID == null) ? "" : envID;
		final String image = imageName(path);
		if (path.endsWith(EBook.SUFFIX_EBIPRE)) {
			EbiPre pre = new EbiPre(context, path, key, Build.VERBOSE, Build.JNI_VERBOSE);
			try {
				putHeader(cv, pre.tcBookID, pre.tcBookName, pre.tcBookNameK, pre.tcWriterName,
						pre.tcWriterNameK, pre.tcPublisherName, pre.tcPublisherNameK, pre.tcStich,
						pre.tcBookInfo, pre.tcVolumeTitle, pre.tcVolume, pre.tcLanguage,
						pre.tcBodyFormat, pre.totalPage, pre.getTitleID(), pre.getVolumeIndex(),
						pre.getBookExpireTime());
				// IMG is recorded only when the thumbnail was actually written. The spine image is
				// saved without being recorded, because its name is derived from IMG.
				if (savePng(context, pre.getThumbnail(), image)) cv.put(EBookBook.IMG, image);
				savePng(context, pre.getScroop(), image.replace(".png", "_s.png"));
				// Page-file details go into out, the caller's values, and never into cv, so they
				// reach the caller but not the database. The font size is taken from out and falls
				// back to EbiPre.DEFAULT_SIZE.
				if (out != null) {
					String size = out.getAsString(EBookBook.FONT_SIZE);
					String page = pre.getPageFileName(size != null ? size : EbiPre.DEFAULT_SIZE);
					if (page != null) {
						out.put("pageEbixFile", page);
						out.put("pageEbixPath", pre.getPageEbixPath(page));
						out.put("altEbixURL", pre.getAltEbixURL(page));
					}
				}
			} finally {
				pre.close();
			}
		} else {
			// .part files are opened in partial mode, and a missing body format is stored as
			// BOOK_EBI.
			int flags = path.endsWith(".part") ? EBook.FLAG_PARTIAL : 0;
			EBook book = new EBook(context, path, key, flags, Build.VERBOSE, Build.JNI_VERBOSE);
			try {
				putHeader(cv, book.tcBookID, book.tcBookName, book.tcBookNameK, book.tcWriterName,
						book.tcWriterNameK, book.tcPublisherName, book.tcPublisherNameK, book.tcStich,
						book.tcBookInfo, book.tcVolumeTitle, book.tcVolume, book.tcLanguage,
						(book.tcBodyFormat != null) ? book.tcBodyFormat : EBook.BOOK_EBI,
						book.totalPage, book.getTitleID(), book.getVolumeIndex(),
						book.getBookExpireTime());
				if (savePng(context, book.getThumbnail(), image)) cv.put(EBookBook.IMG, image);
				savePng(context, book.getScroop(), image.replace(".png", "_s.png"));
			} finally {
				book.close();
			}
		}
	}

	private static void putHeader(ContentValues cv, String bookId, String name, String nameK,
			String writer, String writerK, String publisher, String publisherK, String stich,
			String info, String volumeTitle, String volume, String lang, String format,
			int totalPage, int titleId, int volumeIndex, String expire) {
		putText(cv, EBookBook.BOOK_ID, bookId);
		putText(cv, EBookBook.BOOK_NAME, name);
		putText(cv, EBookBook.BOOK_NAME_K, nameK);
		putText(cv, EBookBook.WRITER, writer);
		putText(cv, EBookBook.WRITER_K, writerK);
		putText(cv, EBookBook.PUBLISHER, publisher);
		putText(cv, EBookBook.PUBLISHER_K, publisherK);
		putText(cv, EBookBook.STICH, stich);
		putText(cv, EBookBook.BOOK_INFO, info);
		putText(cv, EBookBook.VOLUME_TITLE, volumeTitle);
		putText(cv, EBookBook.VOLUME, volume);
		putText(cv, EBookBook.LANG_ID, lang);
		putText(cv, EBookBook.BODY_FORMAT, format);
		putText(cv, EBookBook.EXPIRE_TIME, expire);
		// Text fields go through putText, so empty header strings never overwrite caller values.
		// The total page count is always written, while title ID and volume index are written only
		// when positive.
		cv.put(EBookBook.TOTAL_PAGE, totalPage);
		if (titleId > 0) cv.put(EBookBook.TITLE_ID, titleId);
		if (volumeIndex > 0) cv.put(EBookBook.VOLUME_INDEX, volumeIndex);
	}

	private static void putText(ContentValues cv, String key, String value) {
		if (value != null && !value.isEmpty()) cv.put(key, value);
	}

	/** "dir/abc.ebix.part" → "abc.png" */
	private static String imageName(String path) {
		// Strips ".part", then the last extension. "dir/abc.ebix.part" gives "abc.png"; a name
		// with no dot, or only a leading dot, keeps its whole name, so ".x" gives ".x.png".
		String n = new File(path).getName();
		if (n.endsWith(".part")) n = n.substring(0, n.length() - ".part".length());
		int dot = n.lastIndexOf('.');
		return ((dot > 0) ? n.substring(0, dot) : n) + ".png";
	}

	/**
	 * Returns false for a null bitmap or any failure. PNG is lossless, so the quality value 100
	 * has no effect, and the stream is closed in finally.
	 */
	private static boolean savePng(Context context, Bitmap bmp, String name) {
		if (bmp == null) return false;
		OutputStream os = null;
		try {
			os = context.openFileOutput(name, Context.MODE_PRIVATE);
			return bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (Exception e) {
			if (Build.VERBOSE) e.printStackTrace();
			return false;
		} finally {
			close(os);
		}
	}

	private static void appendLog(StringBuffer log, String msg) {
		if (log != null) log.append(msg).append('\n');
	}
}
