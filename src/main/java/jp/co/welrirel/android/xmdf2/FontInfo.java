package jp.co.welrirel.android.xmdf2;

/**
 * フォント情報を保持するクラス
 * 
 */
public class FontInfo {
	/** 文字サイズ */
	public static final int CHAR_FLAG_SIZE = 0x00000001;

	/** 表示方向 */
	public static final int CHAR_FLAG_DIR = 0x00000002;

	/** 太字フラグ */
	public static final int CHAR_FLAG_BOLD = 0x00000020;

	/** フォントフィット */
	public static final int CHAR_FLAG_FIT = 0x00000040;

	/** 躍り */
	public static final int CHAR_FLAG_MOTITYPE = 0x00000080;

	/** 行ピッチ */
	public static final int CHAR_FLAG_LINE_PITCH = 0x00000004;

	/** 文字ピッチ */
	public static final int CHAR_FLAG_CHAR_PITCH = 0x00000100;

	/** 支柱 */
	public static final int CHAR_FLAG_MARGIN = 0x00000200;

	/** リンクアンダーライン */
	public static final int CHAR_FLAG_LINK_UNDERLINE = 0x00000400;

	/** 拡大率 */
	public static final int CHAR_FLAG_MAGNIFY = 0x00001000;

	/** 書体フラグ */
	public static final int CHAR_FLAG_FONTNAME = 0x00002000;

	/** h/wバイブ */
	public static final int CHAR_FLAG_HARDWARE_VIBRATION = 0x00004000;

	/** FG COLOR SETTING */
	public static final int CHAR_FLAG_FG_COLOR = 0x00008000;

	/** BG COLOR SETTING */
	public static final int CHAR_FLAG_BG_COLOR = 0x00010000;

	/** LINK FOREGROUND COLOR SETTING */
	public static final int CHAR_FLAG_LK_COLOR = 0x00020000;

	/** BACKLIGHT BLINK */
	public static final int CHAR_FLAG_BACKLIGHT = 0x00040000;

	/** テロップ率 */
	public static final int CHAR_FLAG_TELOP_RATE = 0x00080000;

	/** 文字ルビフラグ設定 */
	public static final int CHAR_FLAG_RUBY = 0x00000008;

	/**　本文ルビフラグ設定 */
	public static final int CHAR_FLAG_TEXT_RUBY_TYPE = 0x00000010;

	/** 横フィットフラグ */
	public static final int CHAR_FLAG_HORIZONTAL_FIT = 0x08000000;

	/** フォントサイズ 最大値 */
	public static final int FONT_SIZE_MAX = 100;

	/** フォントサイズ 最小値 */
	public static final int FONT_SIZE_MIN = 0;

	/** 行ピッチ 最大値 */
	public static final int LINE_PITCH_MAX = 5;

	/** 行ピッチ 最小値 */
	public static final int LINE_PITCH_MIN = 0;

	/** 文字ピッチ 最大値 */
	public static final int CHAR_PITCH_MAX = 5;

	/** 文字ピッチ 最小値 */
	public static final int CHAR_PITCH_MIN = 0;

	/** マージン 最大値 */
	public static final int MARGIN_MAX = 4;

	/** マージン 最小値 */
	public static final int MARGIN_MIN = 0;

	/** 拡大率 最大値 */
	public static final int MAGNIFY_RATE_MAX = 300;

	/** 拡大率 最低値 */
	public static final int MAGNIFY_RATE_MIN = 100;

	/** ルビタイプ 指定なし */
	public static final int TEXT_RUBY_TYPE_NONE = 0;

	/** ルビタイプ ()ルビ */
	public static final int TEXT_RUBY_TYPE_KAKKO = 1;

	/** ルビタイプ 青空文庫形式ルビ */
	public static final int TEXT_RUBY_TYPE_AOZORA = 2;

	/** フラグ */
	private long flag = 0x0;

	/** フォントサイズ */
	private byte size;

	/** 表示方向 */
	private boolean dir_flag;

	/** ボールドフラグ */
	private boolean bold_flag;

	/** ベータフラグ */
	private boolean fit_flag;

	/** 躍り */
	private boolean motitype_flag;

	/** 行ピッチ(0-5) */
	private int line_pitch;

	/** 文字ピッチ(0-5) */
	private int char_pitch;

	/** 支柱フラグ(0-4) */
	private int margin;

	/** アンダーラインフラグ */
	private boolean link_underline_flag;

	/** 文字カラー値 */
	private int fgcolor;

	/** 背景カラー値 */
	private int bgcolor;

	/** リンクフォントのカラー値 */
	private int link_fgcolor;

	/** 拡大率 */
	private long magnify_rate;

	/** フォント名 */
	private String fontName;

	/** HWバイブ */
	private boolean hardware_vibration_flag;

	/** バックライト点滅 */
	private boolean backlight_blink_flag;

	/** テロップ率 */
	private long telop_rate;

	/** 文字ルビフラグ */
	private boolean ruby_flag;

	/**　本文ルビフラグ */
	private byte text_ruby_type;

	/** LTX 支柱 */
	private LtxMarginDataInfo marginData;

	/** LTX 行ピッチ */
	private LtxLinePitchDataInfo linePitchData;

	/** LTX 文字ピッチ */
	private LtxCharPitchDataInfo charPitchData;

	/** LTX フォントサイズ */
	private LtxFontSizeDataInfo fontSizeData;

	/** 横フィットフラグ */
	private boolean horizontal_fit_flag;

	/**
	 * フラグを取得
	 *
	 * @return フラグ
	 */
	public long getFlag() {
		// Each setter ORs its CHAR_FLAG_* bit into this mask. A set bit means the paired field was
		// set explicitly; a clear bit means the field still holds its Java default (0, false or
		// null). No method clears a bit, so a bit stays set even if the value is later set back to
		// a default. Test an attribute with (getFlag() & CHAR_FLAG_X) != 0. The int constants
		// widen into the long mask.
		return flag;
	}

	/**
	 * フォントサイズを指定
	 *
	 * @param size
	 *            フォントサイズ(0-100)
	 * @throws IllegalArgumentException
	 *             sizeが0より小さい場合、100より大きい場合
	 */
	public void setCharSizeIndex(byte size) throws IllegalArgumentException {
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// The allowed range is FONT_SIZE_MIN to FONT_SIZE_MAX (0-100). Because size is a byte,
			// a caller casting values above 127 passes a negative number: (byte)200 arrives as
			// -56, below FONT_SIZE_MIN.
			mArgCheck.check(FONT_SIZE_MIN, FONT_SIZE_MAX, size);
			// The value and the flag bit are written only after the check returns, so a rejected
			// argument leaves both the old value and the mask unchanged. All checked setters in
			// this class follow this order.
			this.size = size;
			this.flag |= CHAR_FLAG_SIZE;
		} catch (IllegalArgumentException e) {
			// The exception reaches the caller exactly as the check threw it.
			throw e;
		}
	}

	/**
	 * フォントサイズを取得
	 *
	 * @return フォントサイズ
	 */
	public byte getCharSizeIndex() {
		return size;
	}

	/**
	 * 表示方向を指定
	 *
	 * @param dir_flag
	 *            true:右から左、false:左から右
	 */
	public void setDirection(boolean dir_flag) {
		this.dir_flag = dir_flag;
		this.flag |= CHAR_FLAG_DIR;
	}

	/**
	 * 表示方向を取得
	 *
	 * @return true:右から左、false:左から右
	 */
	public boolean getDirection() {
		return dir_flag;
	}

	/**
	 * 太字フラグを指定
	 *
	 * @param bold_flag
	 *            true:太字、false:太字以外
	 */
	public void setBoldFlag(boolean bold_flag) {
		this.bold_flag = bold_flag;
		this.flag |= CHAR_FLAG_BOLD;
	}

	/**
	 * 太字フラグを取得
	 *
	 * @return true:太字、false:太字以外
	 */
	public boolean getBoldFlag() {
		return bold_flag;
	}

	/**
	 * フィットフラグを指定
	 *
	 * @param fit_flag
	 *            true:Beta Font、false:Normal Font
	 */
	public void setFitFlag(boolean fit_flag) {
		this.fit_flag = fit_flag;
		this.flag |= CHAR_FLAG_FIT;
	}

	/**
	 * フィットフラグを取得
	 *
	 * @return true:Beta Font、false:Normal Font
	 */
	public boolean getFitFlag() {
		return fit_flag;
	}

	/**
	 * 躍りを指定
	 *
	 * @param motitype_flag
	 *            true:躍りenable、false:躍りdisable
	 */
	public void setMotiTypeFlag(boolean motitype_flag) {
		this.motitype_flag = motitype_flag;
		this.flag |= CHAR_FLAG_MOTITYPE;
	}

	/**
	 * 躍りを取得
	 *
	 * @return true:躍りenable、false:躍りdisable
	 */
	public boolean getMotiTypeFlag() {
		return motitype_flag;
	}

	/**
	 * 行ピッチを指定
	 *
	 * @param line_pitch
	 *            行ピッチ(0-5)
	 * @throws IllegalArgumentException
	 *             line_pitchが0より小さい場合、5より大きい場合
	 */
	public void setLinePitch(int line_pitch) throws IllegalArgumentException {
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// Line pitch and character pitch both accept 0-5, while margin accepts only 0-4.
			mArgCheck.check(LINE_PITCH_MIN, LINE_PITCH_MAX, line_pitch);
			this.line_pitch = line_pitch;
			this.flag |= CHAR_FLAG_LINE_PITCH;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * 行ピッチを取得
	 *
	 * @return 行ピッチ(0-5)
	 */
	public int getLinePitch() {
		return this.line_pitch;
	}

	/**
	 * 文字ピッチを指定
	 *
	 * @param char_pitch
	 *            文字ピッチ(0-5)
	 * @throws IllegalArgumentException
	 *             char_pitchが0より小さい場合、5より大きい場合
	 */
	public void setCharPitch(int char_pitch) throws IllegalArgumentException {
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			mArgCheck.check(CHAR_PITCH_MIN, CHAR_PITCH_MAX, char_pitch);
			this.char_pitch = char_pitch;
			this.flag |= CHAR_FLAG_CHAR_PITCH;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * 文字ピッチを取得
	 *
	 * @return 文字ピッチ(0-5)
	 */
	public int getCharPitch() {
		return char_pitch;
	}

	/**
	 * マージンを指定
	 *
	 * @param margin
	 *            マージン(0-4)
	 * @throws IllegalArgumentException
	 *             marginが0より小さい場合、4より大きい場合
	 */
	public void setMargin(int margin) throws IllegalArgumentException {
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			mArgCheck.check(MARGIN_MIN, MARGIN_MAX, margin);
			this.margin = margin;
			this.flag |= CHAR_FLAG_MARGIN;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * マージンを取得
	 *
	 * @return マージン(0-4)
	 */
	public int getMargin() {
		return this.margin;
	}

	/**
	 * 下線を指定
	 *
	 * @param link_underline_flag
	 *            true:下線、false:下線以外
	 */
	public void setLinkUnderLineFlag(boolean link_underline_flag) {
		this.link_underline_flag = link_underline_flag;
		this.flag |= CHAR_FLAG_LINK_UNDERLINE;
	}

	/**
	 * 下線を取得
	 *
	 * @return true:下線、false:下線以外
	 */
	public boolean getLinkUnderLineFlag() {
		return this.link_underline_flag;
	}

	/**
	 * 文字カラーを指定
	 *
	 * @param fcolor
	 *            値
	 */
	public void setForegroundColor(int fcolor) {
		// The color is kept as a single int with no range check, and the flag bit is set for any
		// value. The foreground, background and link colors all behave this way.
		this.fgcolor = fcolor;
		this.flag |= CHAR_FLAG_FG_COLOR;

	}

	/**
	 * 文字カラーを取得
	 *
	 * @return 値
	 */
	public int getForegroundColor() {
		return fgcolor;
	}

	/**
	 * 背景カラーを指定
	 *
	 * @param bcolor
	 *            値
	 */
	public void setBackgroundColor(int bcolor) {
		this.bgcolor = bcolor;
		this.flag |= CHAR_FLAG_BG_COLOR;
	}

	/**
	 * 背景カラーを取得
	 *
	 * @return 値
	 */
	public int getBackgroundColor() {
		return bgcolor;
	}

	/**
	 * リンクフォントのカラーを指定
	 *
	 * @param lcolor
	 *            値
	 */
	public void setLinkColor(int lcolor) {
		this.link_fgcolor = lcolor;
		this.flag |= CHAR_FLAG_LK_COLOR;
	}

	/**
	 * リンクフォントのカラーを取得
	 *
	 * @return 値
	 */
	public int getLinkColor() {
		return link_fgcolor;
	}

	/**
	 * 拡大率を指定
	 *
	 * @param magnify_rate
	 *            拡大率(100-300)
	 * @throws IllegalArgumentException
	 *             magnify_rateが100より小さい場合、300より大きい場合
	 */
	public void setMagnifyRate(long magnify_rate)
			throws IllegalArgumentException {
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// Unlike the other ranges, the magnify range starts at 100, not 0, so a rate of 0
			// falls outside MAGNIFY_RATE_MIN..MAGNIFY_RATE_MAX.
			mArgCheck.check(MAGNIFY_RATE_MIN, MAGNIFY_RATE_MAX, magnify_rate);
			this.magnify_rate = magnify_rate;
			this.flag |= CHAR_FLAG_MAGNIFY;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * 拡大率を取得
	 *
	 * @return 拡大率(100-300)
	 */
	public long getMagnifyRate() {
		return this.magnify_rate;
	}

	/**
	 * 拡大率がセットされているか否かを返す
	 *
	 * @return 真偽値
	 */
	public boolean isSetMagnifyRate() {
			// This is the only is-set query in the class; for other attributes, test getFlag()
			// against the matching CHAR_FLAG_* bit. Comparing the masked value with the constant
			// works because each CHAR_FLAG_* is a single bit.
			return (this.flag & CHAR_FLAG_MAGNIFY) == CHAR_FLAG_MAGNIFY;
	}

	/**
	 * フォント名を指定
	 *
	 * @param fontName
	 *            フォント名
	 */
	public void setFontName(String fontName) {
		// The flag bit is set even when fontName is null, so a set CHAR_FLAG_FONTNAME bit does not
		// guarantee a non-null name.
		this.fontName = fontName;
		this.flag |= CHAR_FLAG_FONTNAME;
	}

	/**
	 * フォント名を取得
	 *
	 * @return フォント名
	 */
	public String getFontName() {
		return fontName;
	}

	/**
	 * HWVibrationを指定
	 *
	 * @param hardware_vibration_flag
	 *            true：HW_Vibration_enable、false：HW_Vibration_disable
	 */
	public void setHardwareVibrationFlag(boolean hardware_vibration_flag) {
		this.hardware_vibration_flag = hardware_vibration_flag;
		this.flag |= CHAR_FLAG_HARDWARE_VIBRATION;
	}

	/**
	 * HWVibrationを取得
	 *
	 * @return true：HW_Vibration_enable、false：HW_Vibration_disable
	 */
	public boolean getHardwareVibrationFlag() {
		return hardware_vibration_flag;
	}

	/**
	 * BacklightBlinkを指定
	 *
	 * @param backlight_blink_flag
	 *            true：Backlight_Blink_enable、false：Backlight_Blink_disable
	 */
	public void setBacklightBlinkFlag(boolean backlight_blink_flag) {
		this.backlight_blink_flag = backlight_blink_flag;
		this.flag |= CHAR_FLAG_BACKLIGHT;
	}

	/**
	 * Backlight_Blinkを取得
	 *
	 * @return true：Backlight_Blink_enable、false：Backlight_Blink_disable
	 */
	public boolean getBacklightBlinkFlag() {
		return backlight_blink_flag;
	}

	/**
	 * テロップ率を指定
	 *
	 * @param telop_rate
	 * 			テロップ率
	 */
	public void setTelopRate(long telop_rate) {
		// The telop rate has no range check, unlike the magnify rate.
		this.telop_rate = telop_rate;
		this.flag |= CHAR_FLAG_TELOP_RATE;
	}

	/**
	 * テロップ率を取得
	 *
	 * @return テロップ率
	 */
	public long getTelopRate() {
		return telop_rate;
	}

	/**
	 * 文字ルビフラグを設定
	 * @param ruby_flag 文字ルビフラグ
	 */
	public void setRubyFlag(boolean ruby_flag) {
		this.ruby_flag = ruby_flag;
		this.flag |= CHAR_FLAG_RUBY;
	}

	/**
	 * 文字ルビフラグを取得
	 *
	 * @return 文字ルビフラグ
	 */
	public boolean getRubyFlag() {
		return ruby_flag;
	}

	/**
	 * 本文ルビフラグを設定
	 * @param text_ruby_type 本文ルビフラグ
	 * @throws IllegalArgumentException
	 *             本文ルビフラグが不正な場合
	 */
	public void setTextRubyFlag(byte text_ruby_type) throws IllegalArgumentException{
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// Only the three TEXT_RUBY_TYPE_* values are listed as allowed: 0 (none), 1
			// (parenthesis) and 2 (Aozora). The byte is widened to int for the check.
			mArgCheck.checkdefineFlag(text_ruby_type, new int[] {TEXT_RUBY_TYPE_NONE, TEXT_RUBY_TYPE_KAKKO, TEXT_RUBY_TYPE_AOZORA});
			this.text_ruby_type = text_ruby_type;
			this.flag |= CHAR_FLAG_TEXT_RUBY_TYPE;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * 本文ルビフラグを取得
	 *
	 * @return 本文ルビフラグ
	 */
	public byte getTextRubyFlag() {
		return text_ruby_type;
	}

	/**
	 * LTX 支柱データセット
	 * @param marginData 支柱
	 */
	public void setLtxMarginDataInfo(LtxMarginDataInfo marginData) {
		// The four LTX setters store the reference as given, accept null and set no flag bit.
		// getFlag() therefore never shows whether LTX data is present.
		this.marginData = marginData;
	}

	/**
	 * LTX 支柱データ取得
	 * @return 支柱
	 */
	public LtxMarginDataInfo getLtxMarginDataInfo() {
		return marginData;
	}

	/**
	 * LTX 行ピッチデータセット
	 * @param linePitchData 行ピッチ
	 */
	public void setLtxLinePitchDataInfo(LtxLinePitchDataInfo linePitchData) {
		this.linePitchData = linePitchData;
	}

	/**
	 * LTX 行ピッチデータ取得
	 * @return 行ピッチ
	 */
	public LtxLinePitchDataInfo getLtxLinePitchDataInfo() {
		return linePitchData;
	}

	/**
	 * LTX 文字ピッチデータセット
	 * @param charPitchData 文字ピッチ
	 */
	public void setLtxCharPitchDataInfo(LtxCharPitchDataInfo charPitchData) {
		this.charPitchData = charPitchData;
	}

	/**
	 * LTX 文字ピッチデータ取得
	 * @return 文字ピッチ
	 */
	public LtxCharPitchDataInfo getLtxCharPitchDataInfo() {
		return charPitchData;
	}

	/**
	 * LTX フォントサイズデータセット
	 * @param fontSizeData フォントサイズ
	 */
	public void setLtxFontSizeDataInfo(LtxFontSizeDataInfo fontSizeData) {
		this.fontSizeData = fontSizeData;
	}

	/**
	 * LTX フォントサイズデータ取得
	 * @return フォントサイズ
	 */
	public LtxFontSizeDataInfo getLtxFontSizeDataInfo() {
		return fontSizeData;
	}

	/**
	 * 縦向きフィットフラグを指定
	 * @param horizontal_fit_flag 縦向きフィットフラグ
	 *            true:縦向きフィット有効、false:縦向きフィット無効
	 */
	public void setHorizontalFitFlag(boolean horizontal_fit_flag) {
		this.horizontal_fit_flag = horizontal_fit_flag;
		// CHAR_FLAG_HORIZONTAL_FIT is bit 27 (0x08000000), far from the low bits used by the other
		// flags.
		this.flag |= CHAR_FLAG_HORIZONTAL_FIT;
	}

	/**
	 * 縦向きフィットフラグを取得
	 * @return 縦向きフィットフラグ
	 *            true:縦向きフィット有効、false:縦向きフィット無効
	 */
	public boolean getHorizontalFitFlag(){
		return horizontal_fit_flag;
	}

}
