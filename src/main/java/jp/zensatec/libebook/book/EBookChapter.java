/*
 * Holds a chapter's start page and its name, given either as a String or as Shift_JIS bytes that
 * getName decodes on its first call and caches in mName.
 */
package jp.zensatec.libebook.book;

/**
 * EBookの各章を格納するオブジェクト。
 * 
 */
public class EBookChapter {
    /** チャプターの名前 */
    public String mName = null;
    /** チャプターの開始ページ */
    public int mIndex;
    /** 日本語名のバイト格納 */
    private byte[] nameBytes;

    /**
     * EBookChapterオブジェクトを構築。
     * 
     * @param aName
     *            チャプターの名前
     * @param aPageIndex
     *            チャプターの開始ページ
     */
    public EBookChapter(String aName, int aPageIndex) {
        this.mIndex = aPageIndex;
        this.mName = aName;
    }

    /**
     * EBookChapterオブジェクトを構築。
     * 
     * @param aName
     *            チャプターの名前 (Shift_JISのバイト列)
     * @param aPageIndex
     *            チャプターの開始ページ
     */
    public EBookChapter(byte[] aName, int aPageIndex) {
        this.mIndex = aPageIndex;
        this.nameBytes = aName;
    }

    /**
     * チャプター名を取得します。
     * 
     * @return チャプター名
     */
    public String getName() {
        
        // A given or already decoded name is reused, so nameBytes are decoded at most once while
        // decoding succeeds.
        if (mName != null)
            return mName;

        try {
            mName = new String(nameBytes, "Shift_JIS");
            // Cuts the name at the first NUL, so the bytes of "AB" followed by zero padding yield
            // "AB".
            if (mName.indexOf(0) != -1)
                mName = mName.substring(0, mName.indexOf(0));
        } catch (final Exception e) {
            // Any failure, including null nameBytes, leaves mName null, so a later call tries the
            // decode again.
            mName = null;
        }
        return mName;
    }
}
