/*
 * Holds the state reported for a pointer position: the object type, two event flags, a character
 * kind and a list index. The constructor checks each value with the shared ArgumentCheck before
 * storing anything, and there are no setters, so the getters return exactly what passed those
 * checks. Several object-type constants share one value, for example 0x1000 for TELOP, MARGIN,
 * HRLINE, TATENAKAYOKO_NOSLT and DIVIDE_RUBY_NOCHAR, so a stored type cannot tell those names
 * apart.
 */
package jp.co.welrirel.android.xmdf2;

/**
 * ポインター状態の保持クラス
 *
 */
public class PointerStatusInfo {
	
	/** 未知 */
	public static final int XE_OBJTYPE_UNKNOWN = 0x0000;
	 
	/** ２バイト文字 */
	public static final int XE_OBJTYPE_CHAR = 0x0001;
	/** 点 */
	public static final int XE_OBJTYPE_MARK = 0x0002;
	
	/** 非選択領域 */
	public static final int XE_OBJTYPE_ONMASK = 0x0004;
	/** 選択領域 */
	public static final int XE_OBJTYPE_OFFMASK = 0x0008;
	/** その他イベント */
	public static final int XE_OBJTYPE_OTHEREVENT = 0x0010;
	/** ルビ親文字を伴う単語折り返し。但し"." "＋"等は除く */
	public static final int XE_OBJTYPE_RUBYBASECHAR = 0x0020;
	/** ルビ親距離によらない単語折り返し */
	public static final int XE_OBJTYPE_WORDWRAPCHAR = XE_OBJTYPE_RUBYBASECHAR;
	/** 縦中横領域 */
	public static final int XE_OBJTYPE_TATENAKAYOKO = 0x0040;
	/** 外字グラフィック領域情報の境界 */
	public static final int XE_OBJTYPE_GAIJI = 0x0080;
	/** インライン画像 */
	public static final int XE_OBJTYPE_INLINE_IMG = 0x0100;
	/** インラインアニメ画像 */
	public static final int XE_OBJTYPE_INLINE_ANIM = 0x0200;
	/** 回り込み画像 */
	public static final int XE_OBJTYPE_ALIGNED_IMG = 0x0400;
	/** 回り込みアニメ画像 */
	public static final int XE_OBJTYPE_ALIGNED_ANIM = 0x0800;
	/** 縦中横の解除を行なわない。選択範囲を作成することはできない */
	public static final int XE_OBJTYPE_TATENAKAYOKO_NOSLT  = 0x1000;
	/** テロップ	*/
	public static final int XE_OBJTYPE_TELOP = 0x1000;
	/** マージン	*/
	public static final int XE_OBJTYPE_MARGIN = 0x1000;
	/** 罫線 */
	public static final int XE_OBJTYPE_HRLINE = 0x1000;
	/** 横並びルビブロック */
	public static final int XE_OBJTYPE_DIVIDE_RUBY_NOCHAR = 0x1000;
	/** チェックボックス */
	public static final int XE_OBJTYPE_CHECKBOX = 0x2000;
	/** コンボボックス */
	public static final int XE_OBJTYPE_COMBOBOX = 0x2000;
	/** テキストボックス */
	public static final int XE_OBJTYPE_EDITBOX  = 0x2000;
	/** サムネイル画像表示用画像 */
	public static final int XE_OBJTYPE_SEARCHTITLE_IMG = 0x4000;
	
	/** 単語境界を考慮未知英単語領域を取得　*/
	public static final int XE_CHARKIND_JWORDENGWORD	= 0x0040;
	/** 半角英文字（単語単位）を取得 */
	public static final int XE_CHARKIND_ENGWORDS = 0x0010;
	/** 半角英文字を取得  */
	public static final int XE_CHARKIND_ENG = 0x0001;
	/** 単語を展開した英文字を取得 */
	public static final int XE_CHARKIND_ENGWORD = 0x0020;
	/** 不明 */
	public static final int XE_CHARKIND_NON = 0x0000;
	
	/** OBJECTのタイプ */
	private long objectType;
	/** イベント */
	private boolean event;
	/** 選択イベント */
	private boolean eventSelected;
	/** 文字の種類 */
	private short charKind;
	/** LISTのインデックス */
	private long listIndex;
	
	
	/**
	 * コンストラクタ
	 * @param objectType OBJECTのタイプ
	 * @param event イベント
	 * @param eventSelected 選択イベント
	 * @param charKind 文字の種類
	 * @param listIndex LISTのインデックス
	 * @throws IllegalArgumentException 
	 */
	public PointerStatusInfo(long objectType, boolean event, boolean eventSelected,
			short charKind, long listIndex) throws IllegalArgumentException{
		// The catch passes any IllegalArgumentException from the checks on to the caller
		// unchanged, so a failed check creates no instance.
		try {
			// The object-type check is given objectType cast to int, so only its low 32 bits are
			// checked, while the full long value is stored.
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// OBJECTの種類のチェック
			mArgCheck.checkflag((int)objectType, 
					new int[] {XE_OBJTYPE_CHAR, XE_OBJTYPE_MARK,
					XE_OBJTYPE_ONMASK, XE_OBJTYPE_OFFMASK,
					XE_OBJTYPE_OTHEREVENT, XE_OBJTYPE_WORDWRAPCHAR, XE_OBJTYPE_RUBYBASECHAR,
					XE_OBJTYPE_TATENAKAYOKO, XE_OBJTYPE_GAIJI,
					XE_OBJTYPE_INLINE_IMG, XE_OBJTYPE_INLINE_ANIM,
					XE_OBJTYPE_ALIGNED_IMG, XE_OBJTYPE_ALIGNED_ANIM,
					XE_OBJTYPE_TATENAKAYOKO_NOSLT, XE_OBJTYPE_TELOP, XE_OBJTYPE_MARGIN,
					XE_OBJTYPE_HRLINE, XE_OBJTYPE_DIVIDE_RUBY_NOCHAR,
					XE_OBJTYPE_CHECKBOX, XE_OBJTYPE_COMBOBOX, XE_OBJTYPE_EDITBOX,
					XE_OBJTYPE_SEARCHTITLE_IMG});
			// 文字の種類のチェック
			if (charKind != XE_CHARKIND_NON) {
				// XE_CHARKIND_NON (0) is not in the list below, so it skips this check; for
				// example, 0 is accepted as it is, while 0x0010 is checked against the four kinds.
				mArgCheck.checkflag((int)charKind, 
						new int[] {XE_CHARKIND_ENG, XE_CHARKIND_ENGWORDS,
						XE_CHARKIND_ENGWORD, XE_CHARKIND_JWORDENGWORD});
			}// 文字の種類が不明ではなければチェック
			// LISTのインデックスのチェック
			mArgCheck.check(0L, 0xffffffffL, listIndex);
			// Fields are assigned only after every check has passed, so no field holds a value
			// that failed validation.
			this.objectType	= objectType;
			this.event 		= event;
			this.eventSelected = eventSelected;
			this.charKind	= charKind;
			this.listIndex	= listIndex;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}
	
	/**
	 * OBJECTのタイプを取得
	 * @return OBJECTのタイプ
	 */
	public long getObjectType(){
		// The value may match more than one constant name, because those names share values, for
		// example 0x2000 for CHECKBOX, COMBOBOX and EDITBOX.
		return this.objectType;
	}
	
	/**
	 * イベントの有無を取得
	 * @return イベントの有無
	 */
	public boolean getEvent(){
		return this.event;
	}
	
	/**
	 * 選択イベントの有無を取得
	 * @return 選択イベントの有無
	 */
	public boolean getEventSelected(){
		return this.eventSelected;
	}
	
	/**
	 * 文字の種類を取得
	 * @return 文字の種類
	 */
	public short getCharKind(){
		// This may be XE_CHARKIND_NON, which the constructor accepted without checking it against
		// the other kinds.
		return this.charKind;
	}
	
	/**
	 * LISTのインデックスを取得
	 * @return LISTのインデックス
	 */
	public long getListIndex(){
		// The constructor checked this against the unsigned 32-bit range 0 to 0xffffffffL.
		return this.listIndex;
	}
	
}
