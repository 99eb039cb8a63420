/*
 * Wraps a native book-reading library. A constructor opens either a file path or an uncompressed
 * app asset through native calls. readHeader then turns header bytes, which only native code fills
 * in, into Java strings, page totals and page tables. getPageImage renders a page in one of two
 * ways: it asks native code for a page buffer, or, for books flagged partial, it reads the page
 * bytes and their jump records from a sibling ".page" file and has native code decode them.
 * decodeBitmap turns the resulting buffer into a Bitmap. Page and header methods assume a
 * successful open, and close or reopen reset the native and file handles, with a null mPath
 * marking a closed book.
 */
package jp.zensatec.libebook.book;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EBook {

	static {
		// touch ByteBuffer before the native library is loaded
		ByteBuffer.allocate(0);
		// This runs once, when the class is initialized. If the library cannot be found, the
		// UnsatisfiedLinkError reaches the first code that touches EBook, and later uses of the
		// class fail with NoClassDefFoundError.
		System.loadLibrary("ebook3");
	}

	private static final String LOG_TAG = "EBook";
	public static final String HONTSUKU_ID = "JPN-PHB-";
	private boolean debug;
	/**
	 * Holds one array of jump areas per page. It is allocated only for partial books, and a row is
	 * filled only when getPageImage reads that page's data.
	 */
	private EBookJump[][] jumpTable;
	/**
	 * This sibling page file is opened lazily by getPageImage and stays open until close, so later
	 * partial pages reuse the same handle.
	 */
	private RandomAccessFile pageFile;

	/**
	 * The BLOCKVALID values are indices into nvBlockValidFlag. toString prints exactly entries 0
	 * to 7, one per constant.
	 */
	public static final int BLOCKVALID_SPLINE = 0;
	public static final int BLOCKVALID_THUMBNAIL = 1;
	public static final int BLOCKVALID_COVER = 2;
	public static final int BLOCKVALID_LINK = 3;
	public static final int BLOCKVALID_COPYRIGHT = 4;
	public static final int BLOCKVALID_ADDENDUM = 5;
	public static final int BLOCKVALID_CRYPT = 6;
	public static final int BLOCKVALID_INLINELINK = 7;

	public static final int IMAGE_TYPE_SCROOP = 1;

	public static final int IMAGE_TYPE_THUMBNAIL = 0;
	/**
	 * Image type values 2 to 5 equal the BLOCKVALID indices of the same names, so getSubPage uses
	 * the type directly as a flag index.
	 */
	public static final int IMAGE_TYPE_COVER = 2;
	public static final int IMAGE_TYPE_LINKJUMP = 3;
	public static final int IMAGE_TYPE_COPYRIGHT = 4;
	public static final int IMAGE_TYPE_ADDENDUM = 5;
	public static final String BOOK_EBIPRE = "ebipre";
	public static final String BOOK_EBI = "ebi";
	public static final String SUFFIX_EBIX = ".ebix";
	public static final String SUFFIX_EBIPRE = ".ebipre";
	public static final String BOOK_EPUB = "epub";

	public static final String BOOK_XMDF = "zbf";
	public static final String BOOK_LVF = "lvf";
	public static final String BOOK_DOTBOOK = "book";
	/**
	 * This stays 0 unless readHeader matches one of the two file-format prefixes that map to the
	 * Format constants.
	 */
	public int bookFormat = 0;
	public static final String ANDROID_ASSETS = "/assets/";
	/**
	 * Holds the index of the chapter whose title equals the marker string checked in openFile. If
	 * no chapter has that title it stays at -1, and isHidePage compares page elements against it.
	 */
	private int hideChapterIndex = -1;

	/**
	 * set this flag for processed file which don't have header for single page
	 * blocks
	 */
	public static final int FLAG_PARTIAL = 1;
	/**
	 * Setting this makes the constructor pass filter mode 1 to the native image calls and raise
	 * peerBitmapBufLen.
	 */
	public static final int FLAG_USE_FILTER = 2;

	private int flags;

	/**
	 * No Java code in this class assigns these two handles. openFile only logs them after a
	 * successful open.
	 */
	private long peerHandle = 0;
	private long peerBufHandle = 0;

	private AssetFileDescriptor assetFd;

	/**
	 * A null value marks the book as closed or never opened. finalize skips close in that case,
	 * and reopen needs the value saved before calling close.
	 */
	public String mPath;

	public native boolean isDecodable(String appId);

	/**
	 * Both the Java flag and the native setting are switched on. With the flag set, getPageImage
	 * hands each page buffer back through releaseByteBuffer once decoding is done.
	 */
	public void enableMT() {
		multiThread = true;
		enableMultiThread(true);
	}

	public native int openBodyFile();

	public native boolean checkBodyBlock();

	public native boolean startsAtCenterfolds();

	public native boolean checkDecodeImage();

	public native int getAddFormat(int addIndex);

	public native String getUserIdString();

	private native byte[] getSubImage(int subIndex);

	public native byte[] getBodyBlock(int pageIndex, int format);

	public native byte[] decodePageBuffer(byte[] jal, int reduction);

	public native byte[] decryptFontFile(byte[] encryptedMessage,
			int encryptedMessageLength, boolean chmodFile, boolean chownFile,
			byte[] userId, int userIdLen);

	public native void closeBodyFile();

	private native String getExpireTime();

	/**
	 * Reverse lookup of getIndex. It scans ebIndex for the first slot holding pageNo and returns
	 * that slot. When there is no index it returns 0, and when no slot matches it returns
	 * totalPage. For example, ebIndex {3,4,5} with pageNo 4 gives 1.
	 */
	public int getPageIndex(int pageNo) {
		if (ebIndex == null)
			return 0;
		for (int i = 0; i < totalPage; i++)
			if (pageNo == ebIndex[i])
				return i;
		return totalPage;
	}

	/**
	 * Creates an instance without opening any file. mPath stays null, so finalize never calls
	 * close on it.
	 */
	public static EBook getInstance(boolean peerVerbose) {
		return new EBook(peerVerbose);
	}

	public native static String getLibraryVersion();

	// Byte Buffer version.

	public static int getPageInfoLen(ByteBuffer buffer, boolean verbose) {
		// The position is saved because the four relative get calls below advance it. The length
		// is then read absolutely, four bytes past the saved start.
		int cPos = buffer.position();
		if (buffer.remaining() < 8) {
			return -1; // not enough data.
		}
		// Each relative get moves the position forward, so a failed magic check leaves the buffer
		// partly consumed.
		if (buffer.get() != 'P' || buffer.get() != 'A' || buffer.get() != 'G'
				|| buffer.get() != 'E') {
			return -1; // invalid PageInfo header.
		}
		int len = buffer.getInt(cPos + 4);
		if (verbose) {
			Log.d(LOG_TAG, "pageInfoLen: " + len);
		}
		return len;
	}

	/**
	 * The same pattern as getPageInfoLen, but it needs 36 bytes. The short at start+18 is only
	 * logged. The returned length comes from the int at start+32.
	 */
	public static int getChaptLen(ByteBuffer buffer, boolean verbose) {
		int cPos = buffer.position();
		if (buffer.remaining() < 36) {
			return -1; // not enough data.
		}
		if (buffer.get() != 'C' || buffer.get() != 'H' || buffer.get() != 'P'
				|| buffer.get() != 'T') {
			return -1; // invalid chapter header.
		}
		short tOTPage = buffer.getShort(cPos + 18);
		if (verbose) {
			Log.d(LOG_TAG, "totChap: " + tOTPage);
		}
		int len = buffer.getInt(cPos + 32);
		if (verbose) {
			Log.d(LOG_TAG, "chptLen: " + len);
		}
		return len;
	}

	/**
	 * It returns 0 when fewer than 128 bytes remain and -1 when the 16-byte signature has neither
	 * accepted prefix. Reading the signature advances the position by 16, but the offset is read
	 * with an absolute getInt at index 100 of the buffer itself.
	 */
	public static int getBodyBlkOfs(ByteBuffer buffer, boolean verbose) {
		try {
			if (buffer.remaining() < 128) {
				return 0;
			}
			byte[] sig = new byte[16];
			buffer.get(sig);
			String sigStr = new String(sig, "ISO-8859-1");
			if (verbose) {
				Log.d(LOG_TAG, "sig: " + sigStr);
			}
			if (!sigStr.startsWith("HVQBOOK4") && !sigStr.startsWith("HVQBOOK5")) {
				return -1; // wrong version...
			}
			int ofs = buffer.getInt(100);
			if (verbose) {
				Log.d(LOG_TAG, "ofs: " + ofs);
			}
			return ofs;
		} catch (UnsupportedEncodingException e) {
			// cannot happen.
		}
		return 0;
	}

	/**
	 * Adds up the sizes of the leading header sections of a partial file. Worked example: body
	 * offset 128 and chapter length 200 put the page info at 128+32+200 = 360. A page info length
	 * of 40 then gives 360+8+40 = 408. A negative offset from getBodyBlkOfs makes the next wrap
	 * throw IndexOutOfBoundsException.
	 */
	public static int getPartialHeaderLen(byte[] head, boolean verbose) {
		int ofs;
		int len;
		ByteBuffer buffer = ByteBuffer.wrap(head);
		// In the JDK and Android implementations, passing null sets little-endian order. Each new
		// wrap starts big-endian again, so the order is reset after every wrap below.
		buffer.order(null);
		ofs = getBodyBlkOfs(buffer, verbose);
		// wrap with an offset sets the position to ofs but keeps indexing relative to the array
		// start. This is why the absolute reads in getChaptLen, based on the saved position, land
		// in the right place.
		buffer = ByteBuffer.wrap(head, ofs, head.length - ofs);
		buffer.order(null);
		len = getChaptLen(buffer, verbose);
		ofs += 32 + len;
		buffer = ByteBuffer.wrap(head, ofs, head.length - ofs);
		buffer.order(null);
		len = getPageInfoLen(buffer, verbose);
		ofs += 8 + len;
		return ofs;
	}

	/**
	 * The whole argument is compared without regard to case, so only a bare type string such as
	 * "zbf" matches. A string that merely ends in it, like "x.zbf", returns false.
	 */
	public static boolean isReflowBook(String path) {
		if (path == null) {
			return false;
		}
		return (path.equalsIgnoreCase(BOOK_XMDF)
				|| path.equalsIgnoreCase(BOOK_LVF)
				|| path.equalsIgnoreCase(BOOK_DOTBOOK));
	}

	private native void setAsset(FileDescriptor fd, long offset, long length);

	private native int openBook(String path, String key);

	private native void closeBook();

	private native byte[] getAddImage(int addIndex);

	private native ByteBuffer getImage(int page, int direct);

	private native void enableMultiThread(boolean en);

	private native void releaseByteBuffer(ByteBuffer bb);

	private native int[][] getPageOffset();

	public native EBookJump[] getJump(int imageIndex);

	public native EBookJump[] getSubJump(int type);

	public native EBookJump[] getAddJump(int addIndex);

	private native void getHeaderInfo();

	private native int[] getEBIndex();

	public native int getPageElement(int page);

	public native int[] getPageToBookmark(int page);

	private EBookChapter[] nvChapters = null;
	private int[] ebIndex = null;
	private String expireTime;

	private String tcTotalPage;

	private byte[] nvFileFormat;
	private byte[] nvBookName;
	private byte[] nvBookNameK;
	private byte[] nvSeriesName;
	private byte[] nvSeriesNameK;
	private byte[] nvWriterName;
	private byte[] nvWriterNameK;
	private byte[] nvPublisherName;
	private byte[] nvPublisherNameK;
	private byte[] nvBookClassID;
	private byte[] nvBookDate;
	private byte[] nvISBN;
	private byte[] nvRedistID;
	private byte[] nvBookID;
	private byte[] nvTotalPage;
	private int nvTitleID;
	private int nvResolution;
	private byte[] nvStich;
	private byte[] nvBookInfo;
	private int nvVolumeIndex; // Volume
	private int nvBodyBlkOffset;
	private int nvBodySize;
	private int nvAddImgCount;
	private int nvPageCount;
	private byte[] nvBlockValidFlag;
	private byte[] nvBodyFormat;
	private byte[] nvBodyFormatVersion;
	private byte[] nvVolumeTitle;
	private byte[] nvVolume;
	private byte[] nvLanguage;
	public String tcFileFormat;
	public String tcBookName;
	public String tcBookNameK;
	public String tcSeriesName;
	public String tcSeriesNameK;
	public String tcWriterName;
	public String tcWriterNameK;
	public String tcPublisherName;
	public String tcPublisherNameK;
	public String tcBookClassID;
	public String tcBookDate;
	public String tcLanguage;
	public String tcISBN;
	public String tcRedistID;
	public String tcBookID;
	public int nUITotalPage;
	public String tcStich;
	public int nvCheckDecode;
	public String tcBookInfo;
	public String tcBodyFormat;
	public String tcBodyFormatVersion;
	public String tcVolumeTitle;
	public String tcVolume;
	private byte[] sLibVer;
	private byte[] sParm;
	public int totalPage = 0;
	private int filterMode = 0;
	private boolean multiThread = false;
	private int peerVerbose = 0;

	private int peerProfile = 0;

	private int peerBitmapBufLen = 9830400;

	public int[][] pageOffset;

	private EBook(boolean peerVerbose) {
		// Only the verbose flag is set here. flags, filterMode and the library version fields keep
		// their defaults.
		this.peerVerbose = peerVerbose ? 1 : 0;
	}

	private EBook(Context context, String path, String appId, int flags,
			boolean debug, boolean peerVerbose, String libVer) throws Exception {
		mPath = path;
		this.debug = debug;
		this.flags = flags;
		// peerBitmapBufLen is not read anywhere in this class. filterMode is passed as the second
		// argument of getImage and decodeImage.
		if ((flags & FLAG_USE_FILTER) != 0) {
			filterMode = 1;
			peerBitmapBufLen = 13926400;
		}
		if (peerVerbose) {
			this.peerVerbose = 1;
		}
		if (peerVerbose) {
			peerProfile = 1;
		}
		// The version and parameter bytes are stored before openFile runs the native open.
		setLibVersion(libVer);
		openFile(context, appId);
	}

	public EBook(Context context, String mPath, String appId, int flags,
			boolean debug, boolean peerVerbose) throws Exception {
		this(context, mPath, appId, flags, debug, peerVerbose, "03.00.20.00");
	}

	private void readHeader() {
		// get header info
		getHeaderInfo(); // now everything is here

		// get book info
		tcFileFormat = getNativeString(nvFileFormat, "UTF-8");
		tcBookName = getNativeString(nvBookName, "UTF-16LE");
		tcBookNameK = getNativeString(nvBookNameK, "UTF-16LE");
		tcSeriesName = getNativeString(nvSeriesName, "UTF-16LE");
		tcSeriesNameK = getNativeString(nvSeriesNameK, "UTF-16LE");
		tcWriterName = getNativeString(nvWriterName, "UTF-16LE");
		tcWriterNameK = getNativeString(nvWriterNameK, "UTF-16LE");
		tcPublisherName = getNativeString(nvPublisherName, "UTF-16LE");
		tcPublisherNameK = getNativeString(nvPublisherNameK, "UTF-16LE");
		tcBookClassID = getNativeString(nvBookClassID, "UTF-16LE");
		tcBookDate = getNativeString(nvBookDate, "UTF-16LE");
		tcLanguage = getNativeString(nvLanguage, "UTF-16LE");
		tcISBN = getNativeString(nvISBN, "UTF-16LE");
		tcRedistID = getNativeString(nvRedistID, "UTF-16LE");
		tcBookID = getNativeString(nvBookID, "UTF-16LE");
		tcTotalPage = getNativeString(nvTotalPage, "UTF-16LE");
		tcStich = getNativeString(nvStich, "UTF-16LE");
		tcBookInfo = getNativeString(nvBookInfo, "UTF-16LE");
		// Format-specific fields are decoded only for the "HVQBOOK4" prefix. For any other prefix,
		// bookFormat stays 0 and the body-format and volume strings stay null.
		if (tcFileFormat.startsWith("EBIJA2.00")) {
			bookFormat = Format.FORMAT_JAL;
		} else if (tcFileFormat.startsWith("HVQBOOK4")) {
			bookFormat = Format.FORMAT_EXT;
			tcBodyFormat = getNativeString(nvBodyFormat, "UTF-8");
			tcBodyFormatVersion = getNativeString(nvBodyFormatVersion, "UTF-8");
			tcVolumeTitle = getNativeString(nvVolumeTitle, "UTF-16LE");
			tcVolume = getNativeString(nvVolume, "UTF-16LE");
		}

		// If tcTotalPage is not a number, nUITotalPage keeps its previous value, which is 0 on a
		// first open.
		try {
			if (tcTotalPage != null) {
				nUITotalPage = Integer.parseInt(tcTotalPage);
			}
		} catch (NumberFormatException e) {
		}

		// The native page count takes priority. The page total from the header text is used only
		// when the native count is 0.
		totalPage = nvPageCount;
		if (totalPage == 0) // for usual case
		{
			totalPage = nUITotalPage;
		}
		if (peerVerbose == 1) {
			Log.d(LOG_TAG, "getHeader totalPage=" + totalPage);
		}
		ebIndex = getEBIndex();
		if (peerVerbose == 1 && ebIndex != null) {
			Log.d(LOG_TAG, "getHeader getEBIndex=" + ebIndex.length);
		}
		// Non-partial books get their jumps from getJump, so they need no table here.
		if (totalPage > 0 && isPartial()) {
			jumpTable = new EBookJump[totalPage][];
		}
		if (peerVerbose == 1) {
			Log.d(LOG_TAG, "getHeader OK:BookName=" + tcBookName);
		}
		expireTime = getExpireTime();
	}

	private void openFile(Context context, String m_AppID) throws Exception {

		// Asset paths are opened through AssetManager.openFd, which works only for assets stored
		// uncompressed and throws otherwise. The descriptor, start offset and length are then
		// passed to native code so it can read that region of the package file.
		if (mPath.startsWith(ANDROID_ASSETS)) {
			AssetManager am = context.getAssets();
			String assetPath = mPath.substring(ANDROID_ASSETS.length());
			if (debug) {
				Log.d(LOG_TAG, "open assets: [" + assetPath + "]");
			}
			assetFd = am.openFd(assetPath);
			FileDescriptor fd = assetFd.getFileDescriptor();
			long offset = assetFd.getStartOffset();
			long length = assetFd.getLength();
			setAsset(fd, offset, length);
		} else {
			// Passing null clears any asset set by an earlier open, which matters when reopen
			// moves from an asset to a plain file.
			setAsset(null, 0, 0);
		}

		int result = openBook(mPath, m_AppID);
		// On failure, the asset descriptor is closed and mPath is set to null before throwing. The
		// caller sees the native error code in the exception's status, and finalize will not try
		// to close a book that never opened.
		if (result != 0) {
			if (debug) {
				Log.e(LOG_TAG, "error in openBook: " + result);
			}
			EBookException ex = new EBookException("Error opening ebi file:"
					+ mPath + " err=" + result);
			ex.status = result;
			if (assetFd != null) {
				try {
					assetFd.close();
				} catch (IOException e) {
				}
				assetFd = null;
			}
			// it's a funny way to indicate error...
			mPath = null;
			throw ex;
		}

		readHeader();
		if (peerVerbose == 1) {
			Log.d(LOG_TAG, "open ok: peer=0x" + Long.toHexString(peerHandle)
					+ ", peerHandle=0x" + Long.toHexString(peerBufHandle));
		}

		// This runs after readHeader, so the page table is read from a book whose header is
		// already loaded. getImageSize and the partial branch of getPageImage depend on it.
		pageOffset = getPageOffset();
		if (peerVerbose == 1) {
			Log.d(LOG_TAG, "pageOffset: " + pageOffset.length);
		}

		if (nvChapters == null) {
			return;
		}
		// Every chapter is checked. If several chapters have the marker title, the last one wins.
		int i = 0;
		for (EBookChapter C : nvChapters) {
			String title = C.getName();
			if ("非表示".equals(title)) {
				hideChapterIndex = i;
			}
			i++;
		}
		if (peerVerbose == 1) {
			Log.d(LOG_TAG, "hideChapter: " + hideChapterIndex);
		}
	}

	public int getAddImgCount() {
		return nvAddImgCount;
	}

	/**
	 * Clamps out-of-range pages instead of failing. A negative page gives 0, and a page past the
	 * end gives the last entry. An empty index makes ebIndex[-1] throw, which the catch turns into
	 * -1.
	 */
	public int getIndex(int page) {
		try {
			if (ebIndex == null || page < 0) {
				return 0;
			} else if (page >= ebIndex.length) {
				return ebIndex[ebIndex.length - 1];
			}
			return ebIndex[page];
		} catch (Exception e) {
			return -1;
		}
	}

	public int getVolumeIndex() {
		return nvVolumeIndex;
	}

	public int getTitleID() {
		return nvTitleID;
	}

	public String getBookExpireTime() {
		return expireTime;
	}

	public EBookChapter[] getChapters() {
		return nvChapters;
	}

	/**
	 * block should be one of the BLOCKVALID indices. When no flags were loaded, every block reads
	 * as 0.
	 */
	public int getBlockValidFlag(int block) {
		if (nvBlockValidFlag == null) {
			return 0;
		}
		return nvBlockValidFlag[block];
	}

	public int getBodyBlkOffset() {
		return nvBodyBlkOffset;
	}

	public int getBodySize() {
		return nvBodySize;
	}

	/**
	 * Cuts the decoded text at its first NUL character. For example, UTF-16LE bytes 41 00 42 00 00
	 * 00 give "AB". A NUL at position 0 gives null instead of an empty string, and an unsupported
	 * charset also gives null.
	 */
	protected static String getNativeString(byte[] in, String charSet) {
		if (in == null)
			return null;
		try {
			String ret = new String(in, charSet);
			int ZERO = ret.indexOf(0);
			if (ZERO > 0)
				ret = ret.substring(0, ZERO);
			else if (ZERO == 0)
				ret = null;
			return ret;
		} catch (Exception e) {
		}
		return null;
	}

	protected static Bitmap decodeBitmap(ByteBuffer in, int sampleSize,
			Bitmap.Config bmConfig, boolean verbose) {
		Bitmap rv = null;
		// Encoded images are recognized by magic bytes read at absolute indices. Anything else is
		// treated as a raw pixel block.
		if ((in.get(0) == 'B' && in.get(1) == 'M') // BMP
				|| (in.get(0) == (byte) 0xff && in.get(1) == (byte) 0xd8) // JPEG
				|| (in.get(0) == 'R' && in.get(1) == 'I' && in.get(2) == 'F' && in.get(3) == 'F') // WEBP (RIFF)
				|| (in.get(0) == (byte) 0x89 && in.get(1) == 'P' && in.get(2) == 'N' && in.get(3) == 'G')) // PNG
		{
			// In a BMP header, byte 28 is the low byte of the bits-per-pixel field. With no config
			// given, an 8-bit image is decoded as RGB_565. For other formats this byte is simply
			// whatever the data holds there.
			byte bpp = in.get(28);
			if ((bmConfig == null) && (bpp == 8)) {
				bmConfig = Bitmap.Config.RGB_565;
			}
			ByteBufferInputStream is = null;
			BitmapFactory.Options bfo = null;
			// Options are created only when a sample size above 1 or a config is needed. Otherwise
			// null is passed and the decoder uses its defaults.
			if (sampleSize > 1) {
				bfo = new BitmapFactory.Options();
				bfo.inSampleSize = sampleSize;
			}
			if (bmConfig != null) {
				if (bfo == null) {
					bfo = new BitmapFactory.Options();
				}
				bfo.inPreferredConfig = bmConfig;
			}
			try {
				is = new ByteBufferInputStream(in);
				rv = BitmapFactory.decodeStream(is, null, bfo);
			} finally {
				if (is != null) {
					is.close();
					is = null;
				}
			}
		} else {
			// raw bitmap: width, height, then ARGB_8888 pixel data
			in.order(null);
			int width = in.getInt(0);
			int height = in.getInt(4);
			if (verbose) {
				Log.v(LOG_TAG, "decodeBitmap: pixel data=" + width + " x "
						+ height);
			}
			in.position(8);
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			// Copying starts at the current position, 8, so at least width*height*4 pixel bytes
			// must follow the header. For 600x800 that is 1,920,000 bytes.
			bitmap.copyPixelsFromBuffer(in);
			if (verbose) {
				Log.v(LOG_TAG, "decodeBitmap: samplesize=" + sampleSize);
			}
			// Scaling uses integer division. For example, 600x800 with sample size 2 gives a
			// filtered 300x400 copy.
			if (sampleSize > 1) {
				rv = Bitmap.createScaledBitmap(bitmap, width / sampleSize, height
						/ sampleSize, true);
			} else {
				rv = bitmap;
			}
		}
		return rv;
	}

	public void close() {
		if (peerVerbose == 1) {
			Log.d(LOG_TAG, "close");
		}
		// The native book is closed first. The asset descriptor and the page file are closed
		// afterwards, and pageFile is set to null so a later getPageImage opens the page file
		// again.
		closeBook();
		if (assetFd != null) {
			try {
				assetFd.close();
			} catch (IOException e) {
			}
		}
		if (pageFile != null) {
			try {
				pageFile.close();
			} catch (IOException e) {
			}
			pageFile = null;
		}
		mPath = null;
	}

	public Bitmap getPageImage(int page, int samplingSize)
			throws OutOfMemoryError {
		// Unlike getPageData, the upper bound here is exclusive.
		if (page < 0 || page >= totalPage) {
			return null;
		}
		long performance = System.currentTimeMillis();
		if (debug) {
			Log.d(LOG_TAG, "getPageImage: page=" + page + " sample="
					+ samplingSize + " direct=" + filterMode + " "
					+ Thread.currentThread().getName());
		}
		ByteBuffer bbuf;
		try {
			if (isPartial()) {
				// Each pageOffset row must hold at least offset, length and jump-data length in
				// columns 0 to 2.
				if (pageOffset == null || page >= pageOffset.length
						|| pageOffset[page] == null
						|| pageOffset[page].length < 3) {
					throw new IOException("no page offset for page " + page);
				}
				int off = pageOffset[page][0]; // offset of page.
				int len = pageOffset[page][1];
				int jump = pageOffset[page][2]; // length of jump data.
				if (debug) {
					Log.d(LOG_TAG, "getPageImage: partial image page=" + page
							+ " off=" + off + " len=" + len + " jump=" + jump);
				}
				if (pageFile == null) {
					// String.replace changes every ".part" in the path, not just the suffix.
					String pagefile = mPath.replace(".part", ".page");
					pageFile = new RandomAccessFile(pagefile, "r");
				}
				// The range is checked against the page file's real length in long arithmetic, so
				// a large off+len cannot wrap past the int range. The jump bytes must fit inside
				// the page data.
				if (off < 0 || len < 0 || (long) off + len > pageFile.length()
						|| jump < 0 || jump > len) {
					throw new IOException("invalid page data for page " + page);
				}
				if (jump > 0 && (jumpTable == null || page >= jumpTable.length)) {
					throw new IOException("no jump table for page " + page);
				}
				byte jal[] = new byte[len];
				pageFile.seek(off);
				pageFile.read(jal);
				if (jump > 0) {
					// jump records of 10 bytes: five little endian 16-bit values
					int jl = jump / 10;
					jumpTable[page] = new EBookJump[jl];
					for (int i = 0; i < jl; i++) {
						int k = i * 10;
						int p = ((jal[1 + k] & 0xff) << 8) | (jal[k] & 0xff);
						int x = ((jal[3 + k] & 0xff) << 8) | (jal[k + 2] & 0xff);
						int y = ((jal[5 + k] & 0xff) << 8) | (jal[k + 4] & 0xff);
						int w = ((jal[7 + k] & 0xff) << 8) | (jal[k + 6] & 0xff);
						int h = ((jal[9 + k] & 0xff) << 8) | (jal[k + 8] & 0xff);
						EBookJump ej = new EBookJump(y, x, y + h, x + w, p);
						jumpTable[page][i] = ej;
						if (debug) {
							Log.d(LOG_TAG, "getPageImage: jump " + p + " " + x
									+ " " + y + " " + w + " " + h);
						}
					}
				}
				if (peerVerbose == 1) {
					Log.v(LOG_TAG, "getPageImage: read took "
							+ (System.currentTimeMillis() - performance) + " ms");
				}
				performance = System.currentTimeMillis();
				// The whole page data, including its leading jump bytes, is passed to native
				// decoding together with the filter mode.
				bbuf = decodeImage(page, filterMode, jal);
			} else {
				bbuf = getImage(page, filterMode);
			}
		} catch (IOException e) {
			bbuf = null;
		}
		if (bbuf == null) {
			if (peerVerbose == 1) {
				Log.e(LOG_TAG, "getPageImage: error getting bitmap from native");
			}
			return null;
		}
		if (peerVerbose == 1) {
			Log.v(LOG_TAG, "getPageImage: getImage took "
					+ (System.currentTimeMillis() - performance) + " ms direct="
					+ bbuf.isDirect() + " limit=" + bbuf.limit());
		}

		performance = System.currentTimeMillis();
		Bitmap rv = null;
		try {
			rv = decodeBitmap(bbuf, samplingSize, null, peerVerbose == 1);
			if (peerVerbose == 1) {
				Log.v(LOG_TAG, "getPageImage: decodeStream took "
						+ (System.currentTimeMillis() - performance) + " ms");
				if (rv != null) {
					Log.v(LOG_TAG, "returning BMP: " + rv.getWidth() + "x"
							+ rv.getHeight() + " Density=" + rv.getDensity()
							+ " " + rv.getConfig());
					if (Build.VERSION.SDK_INT > 11) {
						Log.v(LOG_TAG, "getPageImage: bmp size "
								+ rv.getByteCount());
					}
				}
			}
		} catch (OutOfMemoryError e) {
			if (peerVerbose == 1) {
				Log.d(LOG_TAG, ">>> SHORT IN MEMORY <<<");
			}
			throw e;
		} finally {
			// This runs when the first decode returned null. It also runs while an
			// OutOfMemoryError is being rethrown, and in that case the error still leaves the
			// method after this block. The retry doubles the sample size, so 1 becomes 2 and 2
			// becomes 4.
			if (rv == null) {
				// try again with half the resolution
				if (debug) {
					Log.d(LOG_TAG, "getPageImage: ERROR retry page=" + page
							+ " sample=" + samplingSize + " direct="
							+ filterMode);
				}
				try {
					performance = System.currentTimeMillis();
					rv = decodeBitmap(bbuf, samplingSize * 2, null,
							peerVerbose == 1);
					if (peerVerbose == 1) {
						Log.v(LOG_TAG,
								"getPageImage: decodeStream sample2 took "
										+ (System.currentTimeMillis() - performance)
										+ " ms");
						if (rv != null) {
							Log.v(LOG_TAG, "returning BMP: " + rv.getWidth()
									+ "x" + rv.getHeight() + " Density="
									+ rv.getDensity() + " " + rv.getConfig());
							if (Build.VERSION.SDK_INT > 11) {
								Log.v(LOG_TAG, "getPageImage: bmp size "
										+ rv.getByteCount());
							}
						}
					}
				} catch (OutOfMemoryError e) {
					rv = null;
				} catch (Exception e) {
					if (debug) {
						Log.d(LOG_TAG, "getPageImage: ERROR sample2 page="
								+ page);
					}
					rv = null;
				}
			}
			// Buffers are handed back to native code only in multithread mode. Release happens
			// after both decode attempts, because the retry reuses the same buffer.
			if (bbuf != null && multiThread) {
				releaseByteBuffer(bbuf);
			}
		}
		return rv;
	}

	private native ByteBuffer decodeImage(int page, int reduction, byte[] jal);

	public Bitmap getThumbnail() {
		return getSubPage(IMAGE_TYPE_THUMBNAIL, 1);
	}

	public Bitmap getAddPage(int index, int samplingSize) {
		if (index > nvAddImgCount) {
			return null;
		}
		if (peerVerbose == 1) {
			Log.d(LOG_TAG, "getAddPage: " + index);
		}
		byte[] jal = getAddImage(index);
		if (jal == null) {
			return null;
		}
		if (peerVerbose == 1) {
			Log.d(LOG_TAG, "getAddPage:len=" + jal.length);
		}
		Bitmap bm = decodeBitmap(ByteBuffer.wrap(jal), samplingSize, null,
				peerVerbose == 1);
		if (peerVerbose == 1 && bm != null) {
			Log.d(LOG_TAG, "getAddPage:bmp " + bm.getWidth() + " x "
					+ bm.getHeight());
		}
		return bm;
	}

	public Bitmap getScroop() {
		return getSubPage(IMAGE_TYPE_SCROOP, 1);
	}

	public Bitmap getSubPage(int type, int samplingSize) {
		// Thumbnail and scroop images are always requested. Other types first need a non-zero
		// valid flag at the index equal to the type.
		if ((type != IMAGE_TYPE_THUMBNAIL) && (type != IMAGE_TYPE_SCROOP)) {
			if ((nvBlockValidFlag == null) || (nvBlockValidFlag[type] == 0)) {
				return null;
			}
		}
		if (peerVerbose == 1) {
			Log.d(LOG_TAG, "getSubPage: " + type);
		}
		byte[] jal = getSubImage(type);
		if (jal == null) {
			return null;
		}
		if (peerVerbose == 1) {
			Log.d(LOG_TAG, "getSubPage:len=" + jal.length);
		}
		Bitmap bm = decodeBitmap(ByteBuffer.wrap(jal), samplingSize, null,
				peerVerbose == 1);
		if (peerVerbose == 1 && bm != null) {
			Log.d(LOG_TAG, "getSubPage:bmp " + bm.getWidth() + " x "
					+ bm.getHeight());
		}
		return bm;
	}

	public byte[] getPageData(int page) {
		if (peerVerbose == 0) {
			return null;
		}
		// Filter mode 0 is always passed to getImage, whatever the flags. The bytes from the
		// buffer's current position up to its limit are copied into a new array.
		if (page < 0 || page > totalPage) {
			return null;
		}
		long performance0 = 0;
		long performance1 = 0;

		if (debug) {
			performance0 = System.currentTimeMillis();
		}
		ByteBuffer bbuf = getImage(page, 0);
		if (bbuf == null) {
			if (peerVerbose == 1) {
				Log.e(LOG_TAG, "getPage: error getting bitmap on native");
			}
			return null;
		}
		if (debug) {
			performance1 = System.currentTimeMillis();
			Log.d(LOG_TAG, "getPageData: getImage took "
					+ (performance1 - performance0) + " ms ,direct="
					+ bbuf.isDirect() + " ,limit=" + bbuf.limit());
		}
		byte[] bmpData = new byte[bbuf.limit()];
		bbuf.get(bmpData);
		return bmpData;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("BookFile:[").append(mPath).append("]");
		sb.append("\nformat:[").append(bookFormat).append("]");
		sb.append("\nfileFormat:[").append(tcFileFormat).append("]");
		sb.append("\nbodyFormat:[").append(tcBodyFormat).append("]");
		sb.append(tcBodyFormatVersion);
		sb.append("\nnvBlockValidFlag:[");
		if (nvBlockValidFlag != null) {
			sb.append(nvBlockValidFlag[0]).append(" ");
			sb.append(nvBlockValidFlag[1]).append(" ");
			sb.append(nvBlockValidFlag[2]).append(" ");
			sb.append(nvBlockValidFlag[3]).append(" ");
			sb.append(nvBlockValidFlag[4]).append(" ");
			sb.append(nvBlockValidFlag[5]).append(" ");
			sb.append(nvBlockValidFlag[6]).append(" ");
			sb.append(nvBlockValidFlag[7]);
		} else {
			sb.append("null");
		}
		sb.append("]");
		sb.append("\ntcBookName:[").append(tcBookName).append("]");
		sb.append("\ntcBookNameK:[").append(tcBookNameK).append("]");
		sb.append("\ntcSeriesName:[").append(tcSeriesName).append("]");
		sb.append("\ntcSeriesNameK:[").append(tcSeriesNameK).append("]");
		sb.append("\ntcWriterName:[").append(tcWriterName).append("]");
		sb.append("\ntcWriterNameK:[").append(tcWriterNameK).append("]");
		sb.append("\ntcPublisherName:[").append(tcPublisherName).append("]");
		sb.append("\ntcPublisherNameK:[").append(tcPublisherNameK).append("]");
		sb.append("\ntcBookClassID:[").append(tcBookClassID).append("]");
		sb.append("\ntcBookDate:[").append(tcBookDate).append("]");
		sb.append("\ntcLanguage:[").append(tcLanguage).append("]");
		sb.append("\ntcISBN:[").append(tcISBN).append("]");
		sb.append("\ntcRedistID:[").append(tcRedistID).append("]");
		sb.append("\ntcBookID:[").append(tcBookID).append("]");
		sb.append("\nTotalPage:[").append(totalPage).append("]");
		sb.append("\ntcStich:[").append(tcStich).append("]");
		sb.append("\ntcVolumeTitle:[").append(tcVolumeTitle).append("]");
		sb.append("\ntcVolume:[").append(tcVolume).append("]");
		sb.append("\nnvTitleID:[").append(nvTitleID).append("]");
		sb.append("\nnvResolution:[").append(nvResolution).append("]");
		sb.append("\nnvVolumeIndex:[").append(nvVolumeIndex).append("]");
		sb.append("\nnvBodyBlkOffset:[").append(nvBodyBlkOffset).append("]");
		sb.append("\nnvBodySize:[").append(nvBodySize).append("]");
		sb.append("\nnvAddImgCount:[").append(nvAddImgCount).append("]");
		sb.append("\nnvPageCount:[").append(nvPageCount).append("]");
		sb.append("\nnUITotalPage:[").append(nUITotalPage).append("]");

		sb.append("\nBookInfo:[").append(tcBookInfo).append("]");
		if (nvChapters != null) {
			for (EBookChapter c : nvChapters) {
				sb.append("\nChapter:[").append(c.mIndex).append(":")
						.append(c.getName()).append("]");
			}
		}
		sb.append("\nflags:[").append(flags).append("]");
		sb.append("\nExtireTime:[").append(expireTime).append("]");
		return sb.toString();
	}

	public void reopen(Context context, String appId) throws Exception {
		// The path is saved because close sets mPath to null. It is then restored so openFile can
		// open the same book again.
		String currentPath = mPath;
		close();
		mPath = currentPath;
		openFile(context, appId);
	}

	public boolean isContentEncrypted() {
		// Only the low seven bits of the crypt flag count. 0x80 reads as not encrypted, while 0x81
		// reads as encrypted.
		return nvBlockValidFlag != null
				&& ((nvBlockValidFlag[BLOCKVALID_CRYPT] & 0x7f) != 0);
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
		// A null path means close already ran or the open failed. Because close sets mPath to
		// null, the native book is closed at most once through this method.
		if (mPath == null) {
			return;
		}
		if (peerVerbose == 1) {
			Log.d(LOG_TAG, "finalize:close " + mPath);
		}
		close();
	}

	/**
	 * The values bookFormat can hold besides its initial 0.
	 */
	public final class Format {
		public static final int FORMAT_JAL = 1;
		public static final int FORMAT_EXT = 2;
	}

	private void setLibVersion(String version) {
		// Builds sParm from the current local time in this field order. The version string and
		// sParm are both encoded with the platform default charset.
		SimpleDateFormat sdf = new SimpleDateFormat("ssMMHHddmmyyyy",
				Locale.US);
		String date = sdf.format(Calendar.getInstance().getTime());
		String parm = "ebij" + date + "Cate";
		sLibVer = version.getBytes();
		sParm = parm.getBytes();
	}

	public boolean isHidePage(int page) {
		// getPageElement's result is compared with the marker chapter index. When no chapter
		// carries the marker title, a page is hidden only if the native call returns -1.
		if (page >= 0 && page <= totalPage - 1) {
			boolean hide = getPageElement(page) == hideChapterIndex;
			if (peerVerbose == 1) {
				Log.d(LOG_TAG, "isHidePage: " + page + " " + hide);
			}
			return hide;
		}
		return false;
	}

	public int[] getImageSize(int i) {
		// Columns 3 and 4 of the page's pageOffset row are returned as a new two-element array.
		if (pageOffset != null && pageOffset.length > i) {
			return new int[] { pageOffset[i][3], pageOffset[i][4] };
		}
		return null;
	}

	/**
	 * Jump data of a page; partial books use the table filled by
	 * getPageImage.
	 */
	public EBookJump[] getPageJump(int page) {
		// For partial books, a page's entry stays null until getPageImage has read that page with
		// jump data, and it is replaced on each such read.
		if (isPartial()) {
			return jumpTable[page];
		} else {
			return getJump(page);
		}
	}

	public boolean isPartial() {
		return (flags & FLAG_PARTIAL) != 0;
	}

}
