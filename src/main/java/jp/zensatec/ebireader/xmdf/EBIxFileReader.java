/*
 * Presents an EBook's body to the library's Reader interface as a single-entry archive. The
 * constructor maps tcBodyFormat to a type string and one placeholder entry name. getBookFile opens
 * a new EBIxBookFile over the body on each call, whatever id it is given. getPath and getTempPath
 * undo a ".ebix.png" rename, and getTempPath also creates a per-book directory under the app
 * cache. ByteBuffer access always returns null, and close does nothing.
 */
package jp.zensatec.ebireader.xmdf;

import android.content.Context;
import android.util.AndroidException;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.co.welrirel.base.ebook.io.BookFile;
import jp.co.welrirel.base.ebook.io.Reader;
import jp.zensatec.ebireader.Build;
import jp.zensatec.libebook.book.EBook;

/**
 *
 * EBookの本文をReaderとして読み込ませるためのクラス
 */
public class EBIxFileReader implements Reader {

    private static final String LOG_TAG = "EBIxFileReader";

    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param emref ebook関連の情報が入っているクラス
     */
    public EBIxFileReader(Context context, EBook emref) {
        this.context = context;
        ebook = emref;

        // エントリーは1つだけ
        mEntries = new ArrayList<>(1);
        // The book path is kept for getPath and getTempPath.
        mPath = ebook.mPath;

        // 本文フォーマットでタイプを識別
        if("zbf".equals(ebook.tcBodyFormat)) {
            mType = "XMDF_ZBF";
            mEntries.add("dummy.zbf");
        } else if("book".equals(ebook.tcBodyFormat)) {
            mType = "DOTBOOK";
            mEntries.add("dummy.book");
        } else if("lvf".equals(ebook.tcBodyFormat)) {
            mType = "XMDF_LVF";
            mEntries.add("dummy.lvf");
        } else {
            mType = null;
        }
        if(Build.VERBOSE) Log.d(LOG_TAG, "EBIxFileReader: " + ebook.mPath + " " +mType);
    }

    private Context context;
    /**
     * ebook関連の情報が入っているクラス
     */
    private EBook ebook;
    /**
     * タイプ
     */
    private String mType;
    /**
     * エントリーリスト
     */
    ArrayList<String> mEntries;
    /**
     * ファイルパス
     */
    String mPath;
    /**
     * キャッシュディレクトリ名の接尾辞
     */
    private static final String CACHE_PREFIX = "_scache";

    @Override
    public String getType() {
        if(Build.VERBOSE) Log.d(LOG_TAG, "getType: " + mType);
        return mType;
    }

    @Override
    public ByteBuffer getByteBuffer(String id) {
        if(Build.VERBOSE) Log.d(LOG_TAG, "getByteBuffer: " + id);
        // An unknown id gives index -1, but the index overload returns null in every case anyway.
        int index = mEntries.indexOf(id);

        return getByteBuffer(index);
    }

    @Override
    public ByteBuffer getByteBuffer(int index) {
        // 何もしない
        return null;
    }

    @Override
    public BookFile getBookFile(String id) {
        if(Build.VERBOSE) Log.d(LOG_TAG, "getBookFile: " + id);
        try {
            // The id is ignored, and each call opens the body again. If opening fails, null is
            // returned instead of the exception.
            return new EBIxBookFile(ebook, "r");
        } catch(AndroidException e) {
            if(Build.VERBOSE) e.printStackTrace();
            return null;
        }
    }

    @Override
    public File getTempPath() {
        if(Build.DEBUG) Log.d(LOG_TAG, "getTempPath: " + mPath);
        String path = context.getCacheDir().getAbsolutePath();
        // The name keeps its leading separator. For example, "/books/a.ebix.png" gives
        // "/a.ebix.png", then "/a.ebix", and so the directory is the cache dir plus
        // "/a.ebix_scache".
        String nm = mPath.substring(mPath.lastIndexOf(File.separator));
        // PNGとしてリネームされている場合は元の名前に戻す
        if(nm.contains(".png"))
            nm = nm.replace(".ebix.png", ".ebix");
        File work = new File(path + nm + CACHE_PREFIX);
        if(Build.VERBOSE) Log.d(LOG_TAG, "getTempPath: " + path + nm + CACHE_PREFIX);
        if(!work.exists()) {
            work.mkdirs();
        }
        // Returns null when the directory could not be created or a plain file already has that
        // name.
        return (work.isDirectory())?work:null;
    }

    @Override
    public ArrayList<String> getEntries() {

        // The internal list itself is returned, so changes made by the caller change this reader's
        // entries.
        return mEntries;
    }

    @Override
    public String getPath() {
        String path = mPath;
        // Only the exact ".ebix.png" suffix is rewritten; any other ".png" path is returned
        // unchanged.
        if(path.contains(".png"))
            path = path.replace(".ebix.png", ".ebix");
        if(Build.VERBOSE) Log.d(LOG_TAG, "getPath: " + path);
        return path;
    }

    @Override
    public boolean isProgressive() {
        // プログレッシブなコンテンツはない
        return false;
    }

    @Override
    public boolean isProtected() {
        // 保護されたコンテンツ
        return true;
    }

    @Override
    public void close() {
        // 閉じるものはない
    }
}
