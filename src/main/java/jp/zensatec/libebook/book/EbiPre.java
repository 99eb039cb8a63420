/*
 * Opens an ebipre book through native methods of the ebook3 library and exposes its header as
 * fields, and its pages, thumbnail and key bytes as Java values. The constructor may open an APK
 * asset and pass its descriptor to setAsset, then calls openBook. A nonzero result undoes the open
 * and throws; success runs parseHeader, which calls the native getHeaderInfo and then decodes the
 * nv* byte arrays into the tc* strings and totals, though no Java code here assigns those arrays.
 * mPath doubles as the open flag: close and a failed constructor clear it, and finalize closes
 * only while it is set.
 */
package jp.zensatec.libebook.book;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.zensatec.libebook.book.util.Digest;

/**
 * EBiPreファイルに対する処理をするクラス。
 * 
 */

public class EbiPre {

    /** ファイル拡張子。 */
    public final String tcBodyFormat = "ebipre";

    /** 文字サイズのデフォルト値。 */
    public static final String DEFAULT_SIZE = "0";

    /** パス文字列 */
    public String mPath;

    /** ネイティブ側のハンドル */
    private int peerHandle;

    /** verboseログ出力の制御 */
    private boolean debugLogging;

    /** ブロック有効フラグ。 */
    private byte[] nvBlockValidFlag;
    /**
     * Each tc* string is set by parseHeader from the nv* array with the matching suffix, decoded
     * as UTF-8 through EBook.getNativeString.
     */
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
    public String tcBookID;
    public String tcRedistID;
    public String tcStich;
    public String tcVolumeTitle;
    public String tcVolume;
    /** TitleID。 */
    private int nvTitleID;
    /** Resolution。 */
    private int nvResolution;
    /** Volume Index。 */
    private int nvVolumeIndex;

    public String tcBookInfo;

    /** フォント情報部。 */
    private PreFontInfo[] nvFontInfo;

    /**
     * Base URL decoded from nvBookURL, which getAltEbixURL puts in front of the path it builds.
     */
    public String bookURL;
    public int nvCheckDecode;
    /**
     * Fetched once, through the native getExpireTime, at the end of parseHeader.
     */
    private String expireTime;
    /**
     * Raw header bytes that are read only after getHeaderInfo returns; parseHeader turns each one
     * into its tc* counterpart.
     */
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
    private byte[] nvLanguage;
    private byte[] nvISBN;
    private byte[] nvBookID;
    private byte[] nvRedistID;
    private byte[] nvStich;
    private byte[] nvVolumeTitle;
    private byte[] nvVolume;
    private byte[] nvBookURL;
    private byte[] nvBookInfo;
    /** 総ページ数。 */
    public int totalPage = 0;
    private byte[] nvTotalPage;
    /** アセットを開いているとき。 */
    private AssetFileDescriptor assetFile;

    /**
     * ファイルを開く。
     * 
     * @param aPath
     *            ファイルのパス
     */
    public EbiPre(Context context, String aPath, String userid,
            boolean fullDecode, boolean verbose) throws Exception {

        // fullDecode controls the asset and open-error logs through debugLogging, while verbose
        // below switches on the peerVerbose tracing.
        this.mPath = aPath;
        this.debugLogging = fullDecode;

        // The initializers of peerVerbose and peerProfile run before this constructor body even
        // though they are declared later, so these assignments stay in effect.
        if (verbose) {
            peerVerbose = 1;
            peerProfile = 1;
        }

        // assets 管理下のファイルを開く場合
        // ライブラリには、AssetFileDescriptorの情報のみを渡す
        FileDescriptor d = null;
        long fileStart = 0;
        long fileLen = 0;
        // An "/assets/" prefix means an APK asset: "/assets/books/a.ebipre" is opened as
        // "books/a.ebipre", and its descriptor, start offset and length are used in place of a
        // plain file.
        if (mPath.startsWith("/assets/")) {

            final AssetManager assetManager = context.getAssets();
            String subPath = mPath.substring("/assets/".length());
            if (debugLogging)
                Log.d("EbiPre", "open assets: [" + subPath + "]");

            // openFd throws IOException when the asset cannot be opened, and that exception leaves
            // the constructor before any native open.
            assetFile = assetManager.openFd(subPath);

            d = assetFile.getFileDescriptor();
            fileStart = assetFile.getStartOffset();
            fileLen = assetFile.getLength();
        }

        // Always runs before openBook; for a plain file, offset and length are both 0 along with
        // the null descriptor.
        setAsset(d, fileStart, fileLen); //assetでなければ null が渡る

        final int err = openBook(mPath, userid);
        // Any nonzero code counts as failure and becomes the exception's status, which callers can
        // compare with constants such as EBIPRE_FILE_OPEN_ERROR.
        if (err != 0) {
            if (debugLogging) {
                Log.e("EbiPre", "error on opening book file: " + err);
            }
            // The cleanup repeats close() because the caller never receives this object and so
            // cannot close it.
            closeBook();
            if (assetFile != null) {
                try {
                    assetFile.close();
                } catch (IOException e) {
                }
            }
            final EBookException ex = new EBookException(
                    "Error opening EbiPre file: " + mPath + ",err=" + err);
            ex.status = err;
            // Java can still finalize an object whose constructor threw, so clearing mPath makes
            // finalize skip a second closeBook.
            mPath = null;
            throw ex;
        }

        /*
         * init params
         */
        parseHeader();

        if (peerVerbose == 1)
            Log.d("EbiPre", "open ok: peer=0x" + Integer.toHexString(peerHandle));
    }

    /**
     * 閉じる
     */
    public void close() {
        if (peerVerbose == 1)
            Log.d("EbiPre", "close");

        // Releases the native book first, then the asset descriptor, and ignores any error from
        // closing the descriptor.
        closeBook();

        if (assetFile != null) {
            try {
                assetFile.close();
            } catch (IOException e) {
            }
        }

        // Once mPath is null, finalize skips, getKeyBytes returns null and getPageDirPath throws
        // NullPointerException.
        mPath = null;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        //既に明示的にクローズされていたらスキップ
        if (mPath == null)
            return;
        if (peerVerbose == 1)
            Log.d("EbiPre", "finalize:close " + mPath);
        close();
    }

    /**
     * サムネイル画像を取得します。
     * 
     * @return サムネイル画像
     */
    public Bitmap getThumbnail() {
        // Sub-image 0 through loadSubPage; the result is null when the native side returns no data
        // or decoding yields null.
        return loadSubPage(0);
    }

    /**
     * スクループ画像を取得します。
     * 
     * @return スクループ画像
     */
    public Bitmap getScroop() {
        return loadSubPage(1);
    }

    /**
     * ライブラリを読み込む.
     */
    static {
        ByteBuffer.allocate(0);
        // Runs once when the class is initialized; a load failure throws UnsatisfiedLinkError
        // there, and then none of the native methods here can be used.
        System.loadLibrary("ebook3");
    }

    /**
     * ライブラリのバージョン情報
     * 
     * @return バージョン(数字が詰められている)
     */
    public native static String getLibraryVersion();

    /**
     * ページサイズのインデックスを取得.
     * 
     * @param filename
     *            　File名
     * @param textsize
     *            　文字サイズ
     * @param pageWidth
     *            　Page幅
     * @param pageHeight
     *            　Page高さ
     * @param bitDepth
     *            　Bit深度
     * @return ページサイズのインデックス
     * @see PreFontInfo#fileName
     */
    public native int getPageSizeIndex(String filename, String textsize,
                                                 int pageWidth, int pageHeight, int bitDepth);
    
    /**
     * ページサイズのインデックスを取得.
     * 
     * @param filename
     *            　File名
     * @param textsize
     *            　文字サイズ
     * @param p2bPosition
     *            P2B位置. EBook.getPageToBookmark の3値を "a,b,c" とした形式
     * @return ページサイズのインデックス
     * @see PreFontInfo#fileName
     */
    public int getPageSizeIndex(String filename, String textsize,
                                   String p2bPosition) {
        // Expects a P2B position "a,b,c", e.g. "12,0,340"; fewer parts, a non-number or a null
        // string give -1, and extra parts are ignored.
        int[] sz = new int[3];
        int index = -1;
        try {
            String[] szz = p2bPosition.split(",");
            for (int k = 0; k < sz.length; k++) {
                sz[k] = Integer.parseInt(szz[k]);
            }
            // The parsed values go in order to pageWidth, pageHeight and bitDepth of the native
            // overload, and any exception thrown by that call is also turned into -1.
            index = getPageSizeIndex(filename, textsize, sz[0], sz[1], sz[2]);
            if (peerVerbose == 1)
                Log.d("EbiPre", "getPageSizeIndex: ["+filename+"] [" + textsize + "] " + index + " <= " + sz[0] + " " + sz[1] + " " + sz[2]);

        } catch (Exception e) {
        }
        return index; //不明なときには -1 を返す
    }

    /**
     * 文字サイズに対応するページファイル名を取得.
     * 
     * @param textsize
     *            　文字サイズ
     * @return ページファイル名。該当がなければ先頭のもの、フォント情報がなければnull
     * @see PreFontInfo#fileName
     */
    public String getPageFileName(String textsize) {
        
        // The loop matches textsize against each entry's code, and a null textsize throws at
        // equals. With no match the first entry wins, which is the first in PreFontInfo.Sorter
        // order because parseHeader sorts the array.
        if (nvFontInfo == null || nvFontInfo.length == 0) {
            return null;
        }
        for (PreFontInfo info : nvFontInfo) {
            if (textsize.equals(info.code))
                return info.fileName;
        }
        return nvFontInfo[0].fileName;
    }

    /**
     * ページディレクトリのパスを取得.
     * 
     * @return ファイルのパスから拡張子を除いたもの
     */
    public String getPageDirPath() {
        // Drops ".ebipre" by its length, six letters plus the dot, so "/sd/b/book.ebipre" gives
        // "/sd/b/book"; it cuts seven characters whatever the suffix is, and a path under seven
        // characters throws.
        return mPath.substring(0, mPath.length() - tcBodyFormat.length() - 1);
    }

    /**
     * The key spans the file's bytes from offset 104 up to 1224, which is 1120 bytes.
     */
    private static final int m_nvOffset_Key = 104;
    private static final int m_nvOffset_KeygenResource = 1224;

    /**
     * 特定ファイルへのパスを返します。
     * 
     * @param fname
     *            ファイル名
     * @return ファイルパス
     */
    public String getPageEbixPath(String fname) {
        // For example, "/sd/b/book" and "p1.ebix" give "/sd/b/book/p1.ebix" on Android, where
        // separatorChar is '/'.
        return getPageDirPath() + File.separatorChar + fname;
    }

    /**
     * キーを取得.
     * 
     * @return キー
     */
    public String getKeyBytes() {
        if (mPath == null)
            return null;

        final byte[] key = new byte[m_nvOffset_KeygenResource
                - m_nvOffset_Key];
        // Reads the file by its path, not through the native handle, so a path that is not a real
        // file, such as an asset path, ends in the catch and returns null; try-with-resources
        // closes the file.
        try (RandomAccessFile f = new RandomAccessFile(mPath, "r")) {
            f.seek(m_nvOffset_Key);
            f.read(key);

            // Returns the 1120 bytes as converted by Digest.byte2HexString.
            return Digest.byte2HexString(key);
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * ebixパスに換えたうえでURLを作る.
     * 
     * @param absUrl
     *            ebipreファイル内にあるURL (URLサブディレクトリは付加されていない)
     * @return ebixのファイル名がつけられたURL
     */
    public String getAltEbixURL(String absUrl) {
        // Builds bookURL, then the first two characters, a separator, the text before the first
        // '-', a separator and absUrl, so "ab12-x.ebix" gives bookURL + "ab/ab12/ab12-x.ebix";
        // absUrl without '-' or under two characters throws StringIndexOutOfBoundsException.
        String ebipreBookURL = bookURL + absUrl.substring(0, 2) + File.separatorChar
                + absUrl.substring(0, absUrl.indexOf("-")) + File.separatorChar
                + absUrl;
        // When the built URL contains the first fixed host fragment, every occurrence is replaced
        // with the second; otherwise the URL is returned as built.
        if (ebipreBookURL.contains("haishin.zensatec.contents/ebipre/")) {
            return ebipreBookURL.replace(
                    "haishin.zensatec.contents/ebipre/",
                    "haishin.zensatec.jp/contents/ebipre/");
        } else {
            return ebipreBookURL;
        }
    }

    /**
     * 有効期限を取得します。
     * 
     * @return 有効期限
     */
    public String getBookExpireTime() {
        // May be null; only parseHeader sets it.
        return this.expireTime;
    }

    /**
     * 文字サイズの一覧を取得します。
     * 
     * @return 文字サイズの配列。フォント情報が空ならnull
     */
    public String[] getCharSizes() {
        // Codes come back in the order parseHeader sorted them, the same order behind the fallback
        // in getPageFileName.
        if (nvFontInfo == null || nvFontInfo.length == 0)
            return null;
        String[] ret = new String[nvFontInfo.length];
        for (int i = 0; i < nvFontInfo.length; i++) {
            ret[i] = nvFontInfo[i].code;
        }
        return ret;
    }

    /**
     * 表示に使う情報のプリント.
     * 
     * @return 表示したい情報
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("BookFile:[");
        sb.append(mPath);
        sb.append("]");
        sb.append("\nfileFormat:[");
        sb.append(tcFileFormat);
        sb.append("]");
        // Only the first three flags are printed.
        sb.append("\nnvBlockValidFlag:[");
        if (nvBlockValidFlag != null) {
            sb.append(nvBlockValidFlag[0]);
            sb.append(" ");
            sb.append(nvBlockValidFlag[1]);
            sb.append(" ");
            sb.append(nvBlockValidFlag[2]);
            sb.append(" ");
        } else {
            sb.append("null");
        }
        sb.append("]");

        sb.append("\ntcBookName:[");
        sb.append(tcBookName);
        sb.append("]");
        sb.append("\ntcBookNameK:[");
        sb.append(tcBookNameK);
        sb.append("]");
        sb.append("\ntcSeriesName:[");
        sb.append(tcSeriesName);
        sb.append("]");
        sb.append("\ntcSeriesNameK:[");
        sb.append(tcSeriesNameK);
        sb.append("]");
        sb.append("\ntcWriterName:[");
        sb.append(tcWriterName);
        sb.append("]");
        sb.append("\ntcWriterNameK:[");
        sb.append(tcWriterNameK);
        sb.append("]");
        sb.append("\ntcPublisherName:[");
        sb.append(tcPublisherName);
        sb.append("]");
        sb.append("\ntcPublisherNameK:[");
        sb.append(tcPublisherNameK);
        sb.append("]");
        sb.append("\ntcBookClassID:[");
        sb.append(tcBookClassID);
        sb.append("]");
        sb.append("\ntcBookDate:[");
        sb.append(tcBookDate);
        sb.append("]");
        sb.append("\ntcLanguage:[");
        sb.append(tcLanguage);
        sb.append("]");
        sb.append("\ntcISBN:[");
        sb.append(tcISBN);
        sb.append("]");
        sb.append("\ntcRedistID:[");
        sb.append(tcRedistID);
        sb.append("]");
        sb.append("\ntcBookID:[");
        sb.append(tcBookID);
        sb.append("]");
        sb.append("\nTotalPage:[");
        sb.append(totalPage);
        sb.append("]");

        sb.append("\nStich:[");
        sb.append(tcStich);
        sb.append("]");
        sb.append("\ntcVolumeTitle:[");
        sb.append(tcVolumeTitle);
        sb.append("]");
        sb.append("\ntcVolume:[");
        sb.append(tcVolume);
        sb.append("]");

        sb.append("\nnvTitleID:[");
        sb.append(nvTitleID);
        sb.append("]");

        sb.append("\nnvResolution:[");
        sb.append(nvResolution);
        sb.append("]");

        sb.append("\nnvVolumeIndex:[");
        sb.append(nvVolumeIndex);
        sb.append("]");
        sb.append("\nBookInfo:[");
        sb.append(tcBookInfo);
        sb.append("]");

        sb.append("\n");
        // One line per font entry, giving its name, code, priority and file name.
        if (nvFontInfo != null)
        for (PreFontInfo info : nvFontInfo) {
            sb.append("\nPreFontInfo:[");
            sb.append(info.name);
            sb.append("]");
            sb.append(" [");
            sb.append(info.code);
            sb.append("]");
            sb.append(" [");
            sb.append(info.priority);
            sb.append("]");
            sb.append(" [");
            sb.append(info.fileName);
            sb.append("]");
        }
        sb.append("\nbookURL:[");
        sb.append(bookURL);
        sb.append("]");
        sb.append("\nExtireTime:[");
        sb.append(expireTime);
        sb.append("]");

        return sb.toString();
    }

    /**
     * Sepaで区切られた位置・ページ情報を正常なしおりにかえる。
     * 
     * @param pagestr
     *            位置・ページ
     * @return bookmark値。nullが返ってきた場合はエラー。
     */
    public native int[] getSepaStrPageToBookmark(String pagestr);

    /**
     * bookmark用int値を区切り文字に直す。
     * 
     * @param bmk
     *            ページ値に対するオフセット的なもの
     * @param width
     *            ページ値に対するオフセット的なもの
     * @param height
     *            ページ値に対するオフセット的なもの
     * @return 区切り文字列
     */
    public native String makeSepaStrPageToBookmark(int bmk, int width,
                                                         int height);

    public native String getUserIdString();

    public native boolean isDecodable(String preFilePath);

    /**
     * Returns nvTitleID, which no Java code in this class assigns; the same holds for
     * nvVolumeIndex below.
     */
    public int getTitleID() {
        return nvTitleID;
    }

    public int getVolumeIndex() {
        return nvVolumeIndex;
    }

    /**
     * EBiPre独自のファイルを開き、必要な情報を取得します。
     */
    private native int openBook(String path, String userid);

    /**
     * ファイルを閉じます。
     */
    private native void closeBook();

    /**
     * ページ画像を取得します。
     * 
     * @param index
     *            ページ番号
     * @return ページ画像
     */
    private native byte[] getSubImage(int index);

    /**
     * EBiPreの有効期限を取得します。
     * 
     * @return 有効期限
     */
    private native String getExpireTime();

    /**
     * Must run before any nv* field is read, which is why parseHeader calls it first.
     */
    private native void getHeaderInfo();

    private native void setAsset(FileDescriptor assetFd, long fileSt,
                                   long fileLen);

    /** ページ画像を取得 */
    private Bitmap loadSubPage(int index) {
        if (peerVerbose == 1)
            Log.d("EbiPre", "getSubPage: " + index);
        // A null array from the native side returns null without decoding.
        final byte[] data = getSubImage(index);

        if (data == null) {
            return null;
        }
        if (peerVerbose == 1)
            Log.d("EbiPre", "getSubPage:len=" + data.length);

        // wrap uses the native array itself rather than a copy; decodeBitmap may return null,
        // which the log check allows for.
        ByteBuffer bb = ByteBuffer.wrap(data);
        final Bitmap bmp = EBook.decodeBitmap(bb, 1, null, peerVerbose == 1);
        if (peerVerbose == 1 && bmp != null)
            Log.d("EbiPre",
                    "getSubPage:bmp " + bmp.getWidth() + " x " + bmp.getHeight());
        return bmp;
    }

    private void parseHeader() {
        getHeaderInfo();

        tcFileFormat = EBook.getNativeString(nvFileFormat, "UTF-8");
        tcBookName = EBook.getNativeString(nvBookName, "UTF-8");
        tcBookNameK = EBook.getNativeString(nvBookNameK, "UTF-8");
        tcSeriesName = EBook.getNativeString(nvSeriesName, "UTF-8");
        tcSeriesNameK = EBook.getNativeString(nvSeriesNameK, "UTF-8");
        tcWriterName = EBook.getNativeString(nvWriterName, "UTF-8");
        tcWriterNameK = EBook.getNativeString(nvWriterNameK, "UTF-8");
        tcPublisherName = EBook.getNativeString(nvPublisherName, "UTF-8");
        tcPublisherNameK = EBook.getNativeString(nvPublisherNameK, "UTF-8");
        tcBookClassID = EBook.getNativeString(nvBookClassID, "UTF-8");
        tcBookDate = EBook.getNativeString(nvBookDate, "UTF-8");
        tcLanguage = EBook.getNativeString(nvLanguage, "UTF-8");
        tcISBN = EBook.getNativeString(nvISBN, "UTF-8");
        tcRedistID = EBook.getNativeString(nvRedistID, "UTF-8");
        tcBookID = EBook.getNativeString(nvBookID, "UTF-8");
        // totalPageText keeps the raw text so that the int parse below can fail without losing it.
        totalPageText = EBook.getNativeString(nvTotalPage, "UTF-8");
        tcStich = EBook.getNativeString(nvStich, "UTF-8");
        tcBookInfo = EBook.getNativeString(nvBookInfo, "UTF-8");

        tcVolumeTitle = EBook.getNativeString(nvVolumeTitle, "UTF-8");
        tcVolume = EBook.getNativeString(nvVolume, "UTF-8");

        try {
            // Integer.parseInt neither trims nor accepts blanks: "250" gives 250, while "250 " or
            // an empty string leaves totalPage at 0.
            if (totalPageText != null)
                totalPage = Integer.parseInt(totalPageText);
        } catch (NumberFormatException e) {
        }

        bookURL = EBook.getNativeString(nvBookURL, "UTF-8");

        if (peerVerbose == 1)
            Log.d("EbiPre", "getHeader OK:BookName=" + tcBookName);

        // Sorting here fixes the order that getPageFileName and getCharSizes rely on.
        if (nvFontInfo != null)
            Arrays.sort(nvFontInfo, new PreFontInfo.Sorter());

        expireTime = getExpireTime();
    }

    /**
     * peerVerbose == 1 turns on the Log.d traces throughout this class.
     */
    private int peerVerbose = 0;
    private int peerProfile = 0;

    /**
     * Raw total-page text, used only inside parseHeader.
     */
    private String totalPageText;
}
