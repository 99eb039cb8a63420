/*
 * Keeps one shared set of font state: a list of registered font names with file paths, the
 * currently selected font and its Typeface, and two caches indexed by XMDF font size 0 to 256. One
 * cache holds the Android text size that fits that size, and the other holds the baseline offset
 * measured at it. Fonts are registered with addFontFileSetList, and each lookup first calls
 * upDateSettingFontName. That method maps the requested name to a registered one or to the default
 * user font name, and clears both caches whenever the chosen font changes. upDate then fills a
 * cache slot by shrinking the text size on an internal Paint until the measured line height fits.
 * fontLockStart freezes the selected font and caches until fontLockEnd, and init clears the caches
 * and the Typeface but keeps the registered fonts.
 */
package jp.co.welrirel.android.xmdf2.depend;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * XMDFフォント情報を一元管理するクラス
 */
public class XmdfFontInfo {
    
    /*******************************************************************************************************************
     * static define
     ******************************************************************************************************************/
    /** フォント名 serif              <**/
    public static final String FONTNAME_SERIF = "serif";
    /** フォント名 sans-serif             <**/
    public static final String FONTNAME_SANS_SERIF = "sans-serif";
    /** フォント名 XMDFデフォルトフォント名              <**/
    private static final String DEFAULT_FONTNAME = "UserFont";
    /** フォント名 XMDFデフォルトユーザフォント名              <**/
    public static final String DEFAULT_USER_FONTNAME = DEFAULT_FONTNAME;
    /** フォント名 IPAexゴシック           <**/
    public static final String FONTNAME_IPA_GOTHIC = "IPAexゴシック";
    
    /** フォント名 筑紫ゴシック           <**/
    public static final String FONTNAME_TSUKU_GOTHIC = "TsukuGo";
    /** フォント名 筑紫ゴシックファイル名             <**/
    public static final String FILENAME_TSUKU_GOTHIC = "TEST-TsukuGoPr6N-M.otf";
    /** フォント名 筑紫明朝           <**/
    public static final String FONTNAME_TSUKU_MINTYO = "TsukuMin";
    /** フォント名 筑紫明朝ファイル名             <**/
    public static final String FILENAME_TSUKU_MINTYO = "TEST-TsukuMinPr6N-RB.otf";
    /** フォント名 游明朝           <**/
    public static final String FONTNAME_YUU_MINTYO = "游明朝体 Pr6 M";
    
    /** フォントファイル名 serif              <**/
    public static final String FILENAME_SERIF = "ipam.ttf";
    /** フォントファイル名 sans-serif             <**/
    public static final String FILENAME_SANS_SERIF = "ipag.ttf";
    
    /** フォントサイズ補正計算の最大回数 <**/
    private static final int FONT_REVISE_MAX_CONT = 255;
    /** フォントとフォントサイズのリストの大きさの最大値 <**/
    private static final int MAX_FONT_SIZE = 256;
    /** フォントサイズリスト、ベースラインリスト共通の初期化値 <**/
    private static final int FONT_SIZE_LIST_INIT = -1;
    /** フォントサイズリスト、ベースラインリストの大きさ <**/
    private static final int FONT_SIZE_LIST_NUM = MAX_FONT_SIZE + 1;
    
    /**
     * XMDFフォント情報を一元管理するクラスのインスタンス
     *      このクラスはシングルトンになっており、getInstaceメソッドで取得する
     */
    private static XmdfFontInfo mInstance = new XmdfFontInfo();
    
    /**
     * フォントファイル設定クラスのリスト
     */
    private FontFileSetList mFontFileSetList = new FontFileSetList();
    
    /**
     * フォントの情報を管理している計算用のFontMetricsクラスの変数
     */
    private Paint.FontMetrics mMetrics;
    
    /**
     * FontMetricsクラスのascentとtopのうち小さい方の値
     */
    private float mBaseLine;
    
    /**
     * フォントサイズ補正計算を行ったときに用いる端末内部に登録されたフォントサイズの補正計算を行う際のカウンタ
     */
    private int mConter;
    
    /**
     * 補正を行ったフォントのサイズ
     */
    private int mFontReviseSize;
    
    /**
     * フォントの大きさとベースラインの差分を持つ配列
     */
    private float[] mBaseLineList = new float[FONT_SIZE_LIST_NUM];
    
    /**
     * XMDFのフォントサイズと端末のフォントサイズを対応させるリスト
     */
    private int[] mReviseFontSizeList = new int[FONT_SIZE_LIST_NUM];
    
    /**
     * 最後に設定を行ったフォント名を保存するための変数
     */
    private String mSettingFontName = "";
    
    /**
     * 使用するTypefaceを設定用の変数
     */
    private Typeface mSettingTypeface;
    
    /**
     * 実際に使用できるフォントの名前
     */
    private String mUsableFontName = null;
    
    /**
     * 計算で使用するための自身が持つPaint
     */
    private Paint mPaint = new Paint();
    
    /**
     * フォントを保存するためのクラス
     */
    private class FontFileSet {
        /**
         * 表示用のフォントの名前を持つ変数
         */
        private String mFontName = "";

        
        /**
         * Path of the font file; an empty path makes getTypeface fall back to Typeface.DEFAULT.
         */
        private String mFontFilePath = "";
        
        /**
         * Loaded on the first getTypeface call and then kept, including the Typeface.DEFAULT
         * fallback, so a missing file is not checked again.
         */
        private Typeface mTypeface;

        private FontFileSet(final String fontName, final String fontFilePath) {
            mFontName = fontName;
            mFontFilePath = fontFilePath;
        }
        
        /**
         * Loads from the file only when the path is non-empty and the file exists; if
         * createFromFile returns null, Typeface.DEFAULT is cached instead.
         */
        private Typeface getTypeface() {
            if (mTypeface == null) {
                if (!TextUtils.isEmpty(mFontFilePath)) {
                    File mFontFile = new File(mFontFilePath);
                    if (mFontFile.exists()) {
                        mTypeface = Typeface.createFromFile(mFontFile);
                        if (mTypeface != null) {
                          return mTypeface;  
                        }
                    }
                }
                mTypeface = Typeface.DEFAULT;
            }
            return mTypeface;
        }
        
    }

    /**
     * フォントセットをリストとして持つためのクラス
     */
    private class FontFileSetList {
        /**
         * フォント情報を格納するためのリスト
         */
        private ArrayList<FontFileSet> mList = new ArrayList<FontFileSet>();
        
        /**
         * フォントリストのサイズ保存用の変数
         */
        private int mArraySize;
       
        /**
         * リストにアイテムを追加するためのメソッド
         * @param fontName このリストに登録されたTypefaceの持つフォント名
         * @param filePath フォントファイルのパス
         */
        public void add(final String fontName, final String filePath) {
            // Duplicate names are accepted, but lookups return the first entry with a given name,
            // so a later entry with the same name is never used.
            mList.add(new FontFileSet(fontName, filePath));
            mArraySize = mList.size();
        }

        /**
         * このフォントセットリストのサイズを返すメソッド
         * @return このフォントセットリストのサイズ
         */
        public int size() {
            // Equals the list size because add is the only place that changes either.
            return mArraySize;
        }
        
        /**
         * リストに登録されたフォントのTypefaceを返す
         * @param fontName このリストに登録されたTypefaceの持つフォント名
         * @return リストに登録されたTypeface ない場合は標準のTypeface
         */
        public Typeface getTypefaceFromList(final String fontName) {
            // An unregistered or null name yields Typeface.DEFAULT without loading anything.
            if (isContainsFontName(fontName)) {
                return getFontFileSetByName(fontName).getTypeface();
            } else {
                return Typeface.DEFAULT;
            }
        }
        
        /**
         * 引数のフォント名がこのフォントセットリストに含まれているかを知らせる
         * @param fontName 検索したいフォント名
         * @return true:含まれている false:含まれていない
         */
        public boolean isContainsFontName(final String fontName) {
            return getIdxByFontName(fontName) != -1;
        }
        
        /**
         * 引数のフォント名がこのフォントセットリスト内にあるときのインデックスを返す
         * @param fontName インデックスを知りたいフォント名
         * @return 引数のフォント名がこのフォントセットリストにあるときはそのフォント名が登録されている位置
         *         なければ-1
         */
        public int getIdxByFontName(final String fontName) {
            // A null name is never found, so callers passing null get the not-registered result.
            if (fontName == null) {
                return -1;
            }
            for (int i = 0; i < mArraySize; i++) {
                // Exact, case-sensitive match on the registered name, scanning from the front.
                if (fontName.equals(mList.get(i).mFontName)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * その名前のフォントセットを返す
         * @param fontName 検索したいフォント名
         * @return 引数のフォント名がこのフォントセットリストにあるときはそのフォント名のフォントセット
         *         なければnull
         */
        private FontFileSet getFontFileSetByName(final String fontName) {
            int idx = getIdxByFontName(fontName);
            if (idx != -1) {
                return mList.get(idx);
            } else {
                return null;
            }
        }
    }
    
    /** 
     * コンストラクタ
     */
    private XmdfFontInfo() {
        // Every cache slot starts at -1, meaning not yet computed, and the Typeface starts null so
        // the first font selection cannot take the unchanged-font shortcut.
        initSizeArray();
        clearTypeface();
    }
    
    /**
     * フォント情報を初期化する
     */
    public static void init() {
        // On an existing instance this resets only the caches and the Typeface; registered fonts,
        // the selected name and the lock flag are kept.
        if (mInstance == null) {
            mInstance = new XmdfFontInfo();
        } else {
            mInstance.initSizeArray();
            mInstance.clearTypeface();
        }
    }
    
    /** 
     * クラスのインスタンスを返す
     */
    public static XmdfFontInfo getInstace() {
        return mInstance;
    }
    
    /**
     * 引数のフォント名に対しての補正後のサイズを返す
     * @param fontName フォント名
     * @param XMDFFontSize XMDFフォーマットで使用するフォントサイズ
     * @return XMDFフォーマットのフォントサイズからそのフォントで表示する際のリアルなサイズ補正
     */
    
    public int getReviseSize(final String fontName, final int XMDFFontSize) {
        // Fills the cache slot for this size if needed, then reads it. For example, if the line
        // height measured at text size 24 is 28 and first drops to 24 or less at 21, then 21 is
        // returned for XMDF size 24. While locked, a size whose slot was not filled before the
        // lock returns -1.
        upDate(fontName, XMDFFontSize);
        return getReviseFontSizeFromList(XMDFFontSize);
    }
    
    /**
     * 現在設定している指定したフォント名とフォントサイズで描画するときのベースラインの補正値を返す
     * ベースラインの補正値は、XMDFフォントサイズに対して値が設定されているのでそのベースラインの補正を入れて
     * 表示を行うには、その補正XMDFフォントサイズからrealスケールに変換を行わなければいけない。
     * @param fontName フォント名
     * @param XMDFFontSize XMDFフォーマットで使用するフォントサイズ
     * @return 指定したフォント名とフォントサイズで描画するときのベースラインの補正値
     */
    public float getBaseLine(final String fontName, final int XMDFFontSize) {
        // Same cache logic as getReviseSize, reading the baseline list instead; while locked, an
        // uncached size returns -1.
        upDate(fontName, XMDFFontSize);
        return getBaseLineFromList(XMDFFontSize);
    }
    
    /**
     * 現在設定しているフォント名と同じ名前が登録されているフォントを返す
     * @param fontName このフォント名と同じ名前が登録されているリストのフォントを返す
     * @return フォント名と同じ名前が登録されているフォント
     */
    public Typeface getTypeface(final String fontName) {
        // Selects the font unless locked, then returns the current Typeface, which is
        // Typeface.DEFAULT for a name that resolves to no file. While locked the argument is
        // ignored, and after init the result stays null until an unlocked selection runs.
        upDateSettingFontName(fontName);
        return mSettingTypeface;
    }
    
    /**
     * XMDFフォーマットのフォント名を渡し、その中から実際に使用可能なフォントを返す
     * @param fontName XMDFフォーマットのフォント名
     * @return 実際に使用可能なフォント名
     */
    public String getUsableFontName(String fontName) {
        // Null or empty input gives null, as does a list with no registered name.
        if (TextUtils.isEmpty(fontName)) {
            return null;
        }
        // The input is a comma-separated list of candidates and the first registered one wins;
        // parts are not trimmed, so in "A, B" the second candidate is " B" with a leading space.
        String[] fontNames = fontName.split(",");
        for (int i = 0; i < fontNames.length; i++) {
            if (fontNames[i] == null) {
                continue;
            }
            if (mFontFileSetList.isContainsFontName(fontNames[i])) {
                return fontNames[i];
            }
        }
        return null;
    }
    
    /**
     * フォントセットリストが設定されたかを知らせる
     * @return true: リストが存在する false: リストが存在しない
     */
    public boolean isAlreadySet() {
        // True once any font has been added; init does not clear the list.
        return mFontFileSetList.size() != 0;
    }
    
    /**
     * フォントのFileをセットする
     * @param fontName フォント名
     * @param filePath フォントファイルのパス
     */
    public void addFontFileSetList(final String fontName, final String filePath) {
        // Registering a font neither clears the caches nor reselects the current font.
        mFontFileSetList.add(fontName, filePath);
    }
    
    /**
     * 指定したフォント名とフォントサイズで更新した後、以降の更新を止める
     * @param fontName フォント名
     * @param XMDFFontSize XMDFフォーマットで使用するフォントサイズ
     */
    public void fontLockStart(final String fontName, final int XMDFFontSize) {
        // Computes the entry for this font and size first, so it is cached when updates stop;
        // every later lookup then reads this font's caches whatever name is passed.
        upDate(fontName, XMDFFontSize);

        mFontUpdateFlag = false;
    }
    
    /**
     * Selects the font without computing any size entry before locking.
     */
    public void fontLockStart(final String fontName) {
        upDateSettingFontName(fontName);
        mFontUpdateFlag = false;
    }
    
    /**
     * Re-enables updates; nothing is recomputed until the next lookup.
     */
    public void fontLockEnd() {
        mFontUpdateFlag = true;
    }
    
    /**
     * 補正計算などを行うかどうかを知らせるフラグ trueの時は更新を行う falseの時は更新を行わない
     */
    private boolean mFontUpdateFlag = true;
    
    /**
     * 引数のフォント名とリストにあるフォント名の比較を行い、選択したフォントを現在選択されているフォントと
     * その場に応じたサイズにアップデートする
     * @param fontName フォント名
     * @param XMDFFontSize XMDFフォーマットで使用するフォントサイズ
     */
    private void upDate(final String fontName, final int XMDFFontSize) {
        
        if (!mFontUpdateFlag) {
            return;
        }
        
        // Done first because changing the font clears the caches this method reads below.
        upDateSettingFontName(fontName);
        
        // A cache hit needs both entries computed, and sizes above 256 are never treated as hits.
        // Sizes must not be negative: the index is clamped only from above, so a negative one
        // throws ArrayIndexOutOfBoundsException.
        if ((XMDFFontSize <= MAX_FONT_SIZE) && (getReviseFontSizeFromList(XMDFFontSize) != FONT_SIZE_LIST_INIT) && (getBaseLineFromList(XMDFFontSize) != FONT_SIZE_LIST_INIT)) {
            return;
        }
        
        // フォントセットと異なる場合はすり替える
        if (mPaint.getTypeface() != mSettingTypeface) {
            mPaint.setTypeface(mSettingTypeface);
        }
        
        mPaint.setAntiAlias(true);
        
        // The search starts at the requested size and only goes down.
        mFontReviseSize = XMDFFontSize;
        
        // フォントサイズ補正計算
        for (mConter = 0; mConter < FONT_REVISE_MAX_CONT; mConter++) {
            mPaint.setTextSize(mFontReviseSize);
            mMetrics = mPaint.getFontMetrics();

            // Android reports ascent as negative, so descent minus ascent is the full glyph
            // height; leading is subtracted from it before comparing with the XMDF size.
            if ((mMetrics.descent - mMetrics.ascent - mMetrics.leading) <= XMDFFontSize) {
                break;
            } else {
                mFontReviseSize--;
                if (mFontReviseSize <= 0) {
                    mFontReviseSize = 1;
                    break;
                }
            }
            
        }
        // Uses the metrics of the last measurement and keeps whichever of ascent and top, both
        // negative, is nearer zero; for example, ascent -22.3 and top -25.1 give -22.3.
        mBaseLine = (mMetrics.ascent < mMetrics.top) ? mMetrics.top : mMetrics.ascent;
        // Results are stored under the requested XMDF size, not the shrunken size, so the next
        // request for the same size up to 256 is served from the cache.
        setReviseFontSizeToList(XMDFFontSize, mFontReviseSize);
        setBaseLineToList(XMDFFontSize, mBaseLine);
    }

    /**
     * 引数のフォント名とこのクラスが現在保持しているフォントを比較し、違う場合は
     * フォント名から適切なTypefaceを指定する
     * @param fontName フォント名
     */
    private void upDateSettingFontName(final String fontName) {
        if (!mFontUpdateFlag) {
            return;
        }
        
        // Shortcut for a repeated name whose Typeface is already set. mSettingFontName holds the
        // resolved name, so an unregistered name other than DEFAULT_USER_FONTNAME never matches.
        // Such a name is re-resolved on every call, but without clearing the caches.
        if ((fontName != null) && fontName.equals(mSettingFontName) && (mSettingTypeface != null)) {
            return;
        }
        
        // Null or unregistered names fall back to DEFAULT_USER_FONTNAME, which gives
        // Typeface.DEFAULT unless a font was registered under that name.
        if (mFontFileSetList.isContainsFontName(fontName)) {
            mUsableFontName = fontName;
        } else {
            mUsableFontName = DEFAULT_USER_FONTNAME;
        }
        
        // The caches belong to one font, so they are cleared only when the resolved name changes,
        // for example from TsukuGo to TsukuMin, and not when the same font is selected again.
        if (!mUsableFontName.equals(mSettingFontName)) {
            mSettingFontName = mUsableFontName;
            initSizeArray();
        }
        
        // Reassigned even when the name is unchanged, which after init replaces the null Typeface.
        mSettingTypeface = mFontFileSetList.getTypefaceFromList(mSettingFontName);
    }
    
    /**
     * 補正フォントとベースラインを初期化する
     */
    private void initSizeArray() {
        // A -1 in either list marks a size as not computed; all 257 slots, for sizes 0 to 256, are
        // reset.
        for (int i = 0; i < FONT_SIZE_LIST_NUM; i++) {
            mReviseFontSizeList[i] = FONT_SIZE_LIST_INIT;
            mBaseLineList[i] = FONT_SIZE_LIST_INIT;
        }
    }
    
    /**
     * A null Typeface makes the next upDateSettingFontName skip its shortcut.
     */
    private void clearTypeface(){
        mSettingTypeface = null;
    }
    
    /**
     * フォントのサイズとそれを補正したサイズを登録する
     * @param idx 登録するインデックス
     * @param aFontSize サイズ
     */
    private void setReviseFontSizeToList(final int idx, final int aFontSize) {
        int idx1 = checkFontIdxBounds(idx);

        mReviseFontSizeList[idx1] = aFontSize;
    }
    
    /**
     * 指定したフォントサイズの補正サイズを返す
     * @param idx フォントサイズ
     * @return 指定したフォントサイズの補正サイズ
     */
    private int getReviseFontSizeFromList(final int idx) {
        int idx1 = checkFontIdxBounds(idx);

        return mReviseFontSizeList[idx1];
    }
    
    /**
     * ベースラインの補正値(float型)をリストに登録する
     * @param idx 登録するインデックス
     * @param aSetWide 補正値
     */
    private void setBaseLineToList(final int idx, final float aSetWide) {
        int idx1 = checkFontIdxBounds(idx);

        mBaseLineList[idx1] = aSetWide;
    }
    
    /**
     * 指定されたフォントサイズの補正値を返す
     * @param idx フォントサイズ
     * @return 指定したフォントサイズの補正値
     */
    private float getBaseLineFromList(final int idx) {
        int idx1 = checkFontIdxBounds(idx);

        return mBaseLineList[idx1];
    }
    
    /**
     * フォントサイズのリストの大きさのチェックを行う
     * @param idx 引数のフォントサイズ
     * @return 登録するリストの大きさに対する補正値
     */
    private int checkFontIdxBounds(final int idx) {
        int index = idx;

        // Sizes above 256 all share slot 256, which holds the most recently computed of them;
        // upDate recomputes those sizes on every request.
        if (index > MAX_FONT_SIZE) {
            // リストの大きさ以上のものが来た時
            index = MAX_FONT_SIZE;
        }
        return index;
    }
    
    /**
     * 固定ピッチの確認を行う
     * @param mCmpFontName フォント名
     * @return 常にtrue
     */
    public boolean getFontPitchFlag(String mCmpFontName) {
        // Ignores the name and always returns true.
        return true;
    }

}
