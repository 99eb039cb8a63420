package jp.co.welrirel.base.ebook.renderer.layout;

import android.graphics.Rect;

/**
 * XMDF固定レイアウトに特有の情報を制御する。
 */
public class XmdfFixedLayout {

    /** 表示領域サイズ. */
    private static Rect mRect = null;

    /** 前回の表示領域サイズ. */
    private static Rect mPastRect = null;

    /**
     * Static state shared by all callers. The four rates stay 0 until setLinePitchRate is called.
     */
    private static short mBase = 0;
    private static short mFont = 0;
    private static short mMax = 0;
    private static short mMin = 0;

    /**
     * A byte, so the size is limited to -128..127.
     */
    private static byte mTextSize = 0;

    /**
     * コンストラクタ.
     */
    XmdfFixedLayout() {

    }

    /**
     * 表示領域サイズをセットする.
     * @param rect 表示領域サイズ
     */
    public static void setMarginRect(final Rect rect) {
        // The current rect moves to "past" before being replaced. Two calls with the same rect
        // make both equal. Rects are kept by reference, so later changes by the caller show
        // through.
        mPastRect = mRect;
        mRect = rect;
    }

    /**
     * 表示領域サイズを取得する.
     * @return 表示領域サイズ
     */
    public static Rect getMarginRect() {
        return mRect;
    }

    /**
     * 前回の表示領域サイズを取得する.
     * @return 前回の表示領域サイズ
     */
    public static Rect getPastMarginRect() {
        return mPastRect;
    }

    /**
     * 設定されている行ピッチの比値を設定する.
     * @param base ベースレート
     * @param font フォント自信のサイズ比
     * @param max 最大レート
     * @param min 最小レート
     */
    public static void setLinePitchRate(final short base, final short font,
            final short max, final short min) {
        // All four rates are replaced together. There is no setter for a single rate.
        mBase = base;
        mFont = font;
        mMax = max;
        mMin = min;
    }

    /**
     * 設定されている行ピッチの比値を返す.<br>
     * ベースレート
     * @return ベースレートの返却
     */
    public static short getLinePitchBaseRate() {
        return mBase;
    }

    /**
     * 設定されている行ピッチの比値を返す.<br>
     * フォント自信のサイズ比
     * @return フォント自信のサイズ比の返却
     */
    public static short getLinePitchFontRate() {
        return mFont;
    }

    /**
     * 設定されている行ピッチの比値を返す.<br>
     * 最大レート
     * @return 最大レートの返却
     */
    public static short getLinePitchMaxRate() {
        return mMax;
    }

    /**
     * 設定されている行ピッチの比値を返す.<br>
     * 最小レート
     * @return 最小レートの返却
     */
    public static short getLinePitchMinRate() {
        return mMin;
    }

    /**
     * テキストサイズをセットする.
     * @param textSize サイズ
     */
    public static void setTextSize(final byte textSize) {
        mTextSize = textSize;
    }

    /**
     * テキストサイズを取得する.
     * @return テキストサイズ
     */
    public static byte getTextSize() {
        return mTextSize;
    }
}
