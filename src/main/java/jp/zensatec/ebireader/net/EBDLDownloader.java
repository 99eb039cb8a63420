/*
 * Builds a download-list request for a book id, fetches the Shift_JIS response and reads it in
 * groups of three lines (title, encoded id data, download URL). Each group becomes an EBookBook
 * row, which is inserted only if no row with that bookId exists yet. The method returns a ViewBook
 * for the last complete group. Separately, decodeEBDL and decodeNEBDL take an ebdl or nebdl URI,
 * read an 18-character header and return the rest of the text. That text is either returned
 * unchanged or XORed through stringXOR with a key derived from an MD5 hash of a per-version
 * constant plus the header. countBook and stringXOR are private helpers for these two paths.
 */
package jp.zensatec.ebireader.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.telledex.androidlib.crypt.Digest;
import com.telledex.androidlib.net.SimpleHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;

public class EBDLDownloader {
	private static final String LOG_TAG = "EBDLDownloader";

	// EBDLコードパースバージョン
	private static final String VER01_MAGIC = "VER01_MAGIC_PLACEHOLDER";
	private static final String VER02_MAGIC = "VER02_MAGIC_PLACEHOLDER";
	private static final String VER03_MAGIC = "VER03_MAGIC_PLACEHOLDER";
	private static final String VER04_MAGIC = "VER04_MAGIC_PLACEHOLDER";
	private static final String VER05_MAGIC = "VER05_MAGIC_PLACEHOLDER";
	private static final String VER06_MAGIC = "VER06_MAGIC_PLACEHOLDER";
	private static final String VER07_MAGIC = "VER07_MAGIC_PLACEHOLDER";
	private static final String VER08_MAGIC = "VER08_MAGIC_PLACEHOLDER";
	private static final String VER09_MAGIC = "VER09_MAGIC_PLACEHOLDER";
	private static final String VER10_MAGIC = "VER10_MAGIC_PLACEHOLDER";
	// NEBDLコードパースバージョン
	private static final String VER21_MAGIC = "VER21_MAGIC_PLACEHOLDER";
	/**
	 * Versions 21 to 23 are read only by decodeNEBDL, and versions 1 to 10 above only by
	 * decodeEBDL; in both, the constant is put in front of the 18-character header before MD5
	 * hashing to form the XOR key.
	 */
	private static final String VER22_MAGIC = "VER22_MAGIC_PLACEHOLDER";
	private static final String VER23_MAGIC = "VER23_MAGIC_PLACEHOLDER";

	/**
	 * Result of createDLList, describing only the last record parsed; launchNow is false when that
	 * record was just inserted and true when a row with the same bookId already existed.
	 */
	public static class ViewBook {
		public boolean launchNow;
		public String bookName;
		public String bookID;
	}

	/**
	 * Throws IOException from the HTTP request or the reader; rows inserted before a failure stay
	 * in the provider.
	 */
	public static ViewBook createDLList(Context context, String bookID, String dlurl_base)
			throws IOException {

		String dlurl;
		// The id is joined with '&' when the base already has a query string, otherwise with '?';
		// for example base ".../list?x=1" and id "A1" give ".../list?x=1&id=A1&filetype=ebix".
		if (dlurl_base.contains("?")) {
			dlurl = dlurl_base + "&id=" + URLEncoder.encode(bookID);
		} else {
			dlurl = dlurl_base + "?id=" + URLEncoder.encode(bookID);
		}
		dlurl = dlurl + "&filetype=ebix";

		if(Build.VERBOSE)Log.d(LOG_TAG, "createDLList: dlurl=[" + dlurl + "]");

		SimpleHttpClient http = new SimpleHttpClient(dlurl,
				SimpleHttpClient.DEFAULT, null, Build.VERBOSE_NET);
		// The proxy is applied before the response stream is opened, so the request itself goes
		// through it.
		EBIHttpClient.setProxy(http);
		InputStream inputStream = http.getResponseInputStream();
		// The finally block closes both the stream and the client whether parsing returns, breaks
		// out or throws.
		try {

		InputStreamReader inputReader = new InputStreamReader(inputStream,
				"Shift_JIS");
		BufferedReader bufReader = new BufferedReader(inputReader);

		ViewBook viewBook = null;

		String title, url, data;
		// Each pass consumes one three-line record; a null at any of the three lines ends the
		// loop, so a record cut short is dropped without being inserted.
		for (;;) {

			String ln = bufReader.readLine();
			if (ln == null)
				break;

			ContentValues values = new ContentValues();

			title = ln;
			// Any title line containing "Error" stops parsing; records already inserted stay, and
			// the ViewBook of the previous record is what gets returned.
			if (title.contains("Error")) {
				if(Build.VERBOSE)Log.d(LOG_TAG, "EBDL contains Error:" + title);
				break;
			}
			values.put("bookName", title);

			String id;

			data = bufReader.readLine();
			if (data == null)
				break;
			// A line longer than 80 characters is stored whole as downloadData, and the id comes
			// from its first 80 characters, passed through Digest.Str2Bin, read as ASCII and
			// trimmed, and then the same steps again; a shorter line goes through those steps once
			// and sets no downloadData.
			if (data.length() > 80) {
				values.put("downloadData", data);
				byte[] id_dl_dec = Digest.Str2Bin(data.substring(0, 80));
				String id_dl_dec_str = new String(id_dl_dec, "ASCII").trim();
				byte[] id_dec = Digest.Str2Bin(id_dl_dec_str);
				id = new String(id_dec, "ASCII").trim();
			} else {
				byte[] id_dec = Digest.Str2Bin(data);
				id = new String(id_dec, "ASCII").trim();
			}

			values.put("bookId", id);

			url = bufReader.readLine();
			if (url == null)
				break;
			// The URL is kept only when it starts, in any case, with "http", "xerr" or "xhttp";
			// otherwise the row is written without downloadURI.
			if (url.toLowerCase(Locale.US).startsWith("http")
					|| url.toLowerCase(Locale.US).startsWith("xerr")
					|| url.toLowerCase(Locale.US).startsWith("xhttp"))
				values.put("downloadURI", url);

			// Fixed starting values for new rows; autographedStatus 0 is the value EBIAutographed
			// reads as no recorded incompatibility.
			values.put("folder_id", Integer.valueOf(2));
			values.put("launchReader", Integer.valueOf(1));
			values.put("flags", Integer.valueOf(1));
			values.put("autographedStatus", Integer.valueOf(0));

			if(Build.VERBOSE)Log.d(LOG_TAG, "download values=" + values);

			// A new ViewBook is made for every record, so the one returned reflects the last
			// record, not the first.
			viewBook = new ViewBook();
			viewBook.bookName = values.getAsString("bookName");
			viewBook.bookID = values.getAsString("bookId");

			// 存在判定
			if (countBook(context, id) == 0) {
				context.getContentResolver().insert(EBookBook.CONTENT_URI, values);
				viewBook.launchNow = false;
			} else {
				viewBook.launchNow = true;
			}
		}

		// Null when the response is empty, its first title contains "Error", or the first record
		// lacks its data or URL line.
		return viewBook;
		} finally {
			inputStream.close();
			http.close();
		}
	}

	/**
	 * Returns the number of rows with this bookId; any exception during the query yields 0, which
	 * makes createDLList insert the record.
	 */
	private static int countBook(Context context, String bookid) {

		Cursor cur = null;
		int ret = 0;
		try {
			cur = context.getContentResolver().query(EBookBook.CONTENT_URI,
					new String[] { "_id", "bookId" },
					"bookId =?", new String[] { bookid }, null);
			ret = cur.getCount();
		} catch (Exception e) {
			if(Build.VERBOSE) e.printStackTrace();
			ret = 0;
		} finally {
			Utils.close(cur);
		}

		return ret;
	}

	/**
	 * Reads src two hex digits at a time and XORs each byte with the next hex pair of key,
	 * wrapping to the key's start at its end; for example src "4142" with key "03" gives 0x42 and
	 * 0x41, i.e. "BA". src needs an even length of valid hex, or parseInt or substring throws.
	 */
	private static String stringXOR(String src, String key) {
		StringBuffer dst = new StringBuffer();
		int i = 0;
		int j = 0;
		for (i = 0; i < src.length(); i += 2) {
			int c = Integer.parseInt(src.substring(i, i + 2), 16);
			int k = Integer.parseInt(key.substring(j, j + 2), 16);
			dst.append(Character.toChars(c ^ k));
			if (j + 2 >= key.length()) {
				j = 0;
			} else {
				j += 2;
			}
		}
		return dst.toString();
	}

	/**
	 * Returns null for a null URI or a scheme not starting with "ebdl", and also when the text
	 * after the scheme is 18 characters or fewer.
	 */
	public static String decodeEBDL(Uri decodeUri) throws IOException {
		if(decodeUri == null){
			return null;
		}
		if (!decodeUri.getScheme().startsWith("ebdl")) {
			return null;
		}

		String uri = decodeUri.toString();
		uri = uri.substring(uri.indexOf(':') + 3);

		if(Build.VERBOSE)Log.d(LOG_TAG, "decodingEBDL=" + uri);

		String tmpDecode = null;
		String cmdHeader = null;
		// Header layout: 4 free characters, a 2-digit version, then six 2-digit fields read as
		// sec, min, hour, mday, mon and year; a non-digit in these fields throws
		// NumberFormatException, which is not caught here.
		if (uri.length() > 18) {
			cmdHeader = uri.substring(0, 18);
			String rand = cmdHeader.substring(0, 4);
			int ver = Integer.parseInt(cmdHeader.substring(4, 6));
			String chiClock = cmdHeader.substring(6, 18);
			int sec = Integer.parseInt(chiClock.substring(0, 2));
			int min = Integer.parseInt(chiClock.substring(2, 4));
			int hour = Integer.parseInt(chiClock.substring(4, 6));
			int mday = Integer.parseInt(chiClock.substring(6, 8));
			int mon = Integer.parseInt(chiClock.substring(8, 10));
			int year = Integer.parseInt(chiClock.substring(10, 12));
			try {
				// Version 0 returns the payload as is, and versions 1 to 10 XOR it with the MD5 of
				// constant plus header, converted by Digest.HexBin to serve as the key, so
				// changing any header character changes the result; any other version leaves the
				// result null.
				switch(ver) {
					case 0:
						tmpDecode = uri.substring(18);
						break;
					case 1:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER01_MAGIC + cmdHeader, "MD5")));
						break;
					case 2:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER02_MAGIC + cmdHeader, "MD5")));
						break;
					case 3:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER03_MAGIC + cmdHeader, "MD5")));
						break;
					case 4:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER04_MAGIC + cmdHeader, "MD5")));
						break;
					case 5:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER05_MAGIC + cmdHeader, "MD5")));
						break;
					case 6:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER06_MAGIC + cmdHeader, "MD5")));
						break;
					case 7:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER07_MAGIC + cmdHeader, "MD5")));
						break;
					case 8:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER08_MAGIC + cmdHeader, "MD5")));
						break;
					case 9:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER09_MAGIC + cmdHeader, "MD5")));
						break;
					case 10:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER10_MAGIC + cmdHeader, "MD5")));
						break;
				}
				if(Build.VERBOSE)Log.d(LOG_TAG, String.format(
								"EBDL Header RAND[%4s] VER[%2s] TIME[%02d-%02d-%02d %02d:%02d:%02d]",
								rand, ver, min, mday, year, mon, hour, sec));
				if(Build.VERBOSE)Log.d(LOG_TAG, "decoded=" + tmpDecode);
			} catch (NoSuchAlgorithmException e1) {
				if(Build.VERBOSE) e1.printStackTrace();
				tmpDecode = null;
			}
		}

		return tmpDecode;
	}

	/**
	 * Same header handling as decodeEBDL, but only for "nebdl" schemes and with its own set of
	 * versions.
	 */
	public static String decodeNEBDL(Uri decodeUri) throws IOException {
		if(decodeUri == null){
			return null;
		}
		if (!decodeUri.getScheme().startsWith("nebdl")) {
			return null;
		}

		String uri = decodeUri.toString();
		// Keeps only the text after the last '/', so any host or path before the encoded part is
		// dropped.
		uri = uri.substring(uri.lastIndexOf('/') + 1);

		if(Build.VERBOSE)Log.d(LOG_TAG, "decodingNEBDL=" + uri);

		String tmpDecode = null;
		String cmdHeader = null;
		if (uri.length() > 18) {
			cmdHeader = uri.substring(0, 18);
			String rand = cmdHeader.substring(0, 4);
			int ver = Integer.parseInt(cmdHeader.substring(4, 6));
			String chiClock = cmdHeader.substring(6, 18);
			int sec = Integer.parseInt(chiClock.substring(0, 2));
			int min = Integer.parseInt(chiClock.substring(2, 4));
			int hour = Integer.parseInt(chiClock.substring(4, 6));
			int mday = Integer.parseInt(chiClock.substring(6, 8));
			int mon = Integer.parseInt(chiClock.substring(8, 10));
			int year = Integer.parseInt(chiClock.substring(10, 12));
			try {
				// Versions 0, 20 and 50 return the payload unchanged, versions 21 to 23 are
				// XOR-decoded, and any other version yields null.
				switch(ver) {
					case 0:
					case 20:
					case 50:
						tmpDecode = uri.substring(18);
						break;
					case 21:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER21_MAGIC + cmdHeader, "MD5")));
						break;
					case 22:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER22_MAGIC + cmdHeader, "MD5")));
						break;
					case 23:
						tmpDecode = stringXOR(uri.substring(18), Digest.HexBin(Digest.hash(VER23_MAGIC + cmdHeader, "MD5")));
						break;
				}
				if(Build.VERBOSE)Log.d(LOG_TAG, String.format(
								"NEBDL Header RAND[%4s] VER[%2s] TIME[%02d-%02d-%02d %02d:%02d:%02d]",
								rand, ver, min, mday, year, mon, hour, sec));
				if(Build.VERBOSE)Log.d(LOG_TAG, "decoded=" + tmpDecode);
			} catch (NoSuchAlgorithmException e1) {
				if(Build.VERBOSE) e1.printStackTrace();
				tmpDecode = null;
			}
		}
		return tmpDecode;
	}
}
