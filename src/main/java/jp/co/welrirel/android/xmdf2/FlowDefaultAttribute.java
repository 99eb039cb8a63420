package jp.co.welrirel.android.xmdf2;

/**
 * フローの初期値クラス
 *
 */
public class FlowDefaultAttribute {
	/** フローの初期値:最大描画範囲を取得 */
	public static final int XE_DEFAULT_ATTRIBUTE_MAXIMUM = 1;
	
	/** フローの初期値:文字サイズ 大を取得 */
	public static final int XE_DEFAULT_ATTRIBUTE_BIG = 2;
	
	/** フローの初期値:文字サイズ 中を取得 */
	public static final int XE_DEFAULT_ATTRIBUTE_MEDIUM = 3;
	
	/** フローの初期値:文字サイズ 小を取得 */
	public static final int XE_DEFAULT_ATTRIBUTE_SMALL = 4;
	
	/** フローの初期値:最小描画範囲を取得 */
	public static final int XE_DEFAULT_ATTRIBUTE_MINIMUM = 5;
	
	/** フローの初期値:設定なし */
	public static final int XE_DEFAULT_ATTRIBUTE_NONE = 0;
	
	/** フローの初期値:True設定 */
	public static final int XE_DEFAULT_ATTRIBUTE_TRUE = 1;
	
	/** フローの初期値:True設定のみ */
	public static final int XE_DEFAULT_ATTRIBUTE_TRUE_ONLY = 2;
	
	/** フローの初期値:False 設定 */
	public static final int XE_DEFAULT_ATTRIBUTE_FALSE = 3;
	
	/** フローの初期値:False 設定のみ */
	public static final int XE_DEFAULT_ATTRIBUTE_FALSE_ONLY = 4;
	
	/** XE_ASINFO_BINDING_NONE	0x00	綴じ無し */
	public static final int XE_BINDING_NONE		= 0;
	
	/** XE_ASINFO_BINDING_RIGHT	0x01	右綴じ */
	public static final int XE_BINDING_RIGHT		= 1;
	
	/** XE_ASINFO_BINDING_LEFT	0x02	左綴じ */
	public static final int XE_BINDING_LEFT			= 2;
	
	/**
	 * No method changes a field after the constructor sets it, and no argument is checked, so
	 * out-of-range codes are stored unchanged. The constant groups reuse values. For example, 1 is
	 * both XE_DEFAULT_ATTRIBUTE_MAXIMUM (for viewType) and XE_DEFAULT_ATTRIBUTE_TRUE (for bold and
	 * ruby), so a code's meaning depends on which getter returned it.
	 */
	private int flowCount;
	private int baseline;
	private int viewType;
	private int letterSpacing;
	private int linePitch;
	private int margin;
	private String fontName;
	private int	fontSize;
	private int	boldFlag;
	private int	rubyFlag;
	/**
	 * Per the constructor docs, true means the text color is not replaced and false means the RGB
	 * components below replace it. The components are stored either way.
	 */
	private boolean isTextColor;
	/**
	 * Color components are Java signed bytes, so a channel value of 255 reads back as -1. Mask
	 * with 0xFF, as in getTextColor_R() & 0xFF, to get 0-255.
	 */
	private byte textcolor_R;
	private byte textcolor_G;
	private byte textcolor_B;
	/**
	 * The background flag and its bytes follow the same true/false rule and signed-byte masking as
	 * the text color.
	 */
	private boolean isBgColor;
	private byte bgcolor_R;
	private byte bgcolor_G;
	private byte bgcolor_B;
	private int binding;
	
	/**
	 * コンストラクタ
	 * 
	 * @param flowCount フロー数
	 * @param baseline ベースライン
	 * @param viewType 表示タイプ
	 * @param letterSpacing 文字間隔
	 * @param linePitch 行ピッチ
	 * @param margin マージン
	 * @param fontName フォント名
	 * @param fontSize 文字サイズ
	 * @param boldFlag 太字
	 * @param rubyFlag ルビ
	 * @param isTextColor 文字色'true:置換えない 'false:置換える
	 * @param textcolor_R 文字色R
	 * @param textcolor_G 文字色G
	 * @param textcolor_B 文字色B
	 * @param isBgColor 背景色'true:置換えない 'false:置換える
	 * @param bgcolor_R 背景色R
	 * @param bgcolor_G 背景色G
	 * @param bgcolor_B 背景色B
	 * @param binding 綴じ
	 */
	public FlowDefaultAttribute(int flowCount, int baseline, int viewType,
			int letterSpacing, int linePitch, int margin, String fontName,
			int fontSize, int boldFlag, int rubyFlag, boolean isTextColor,
			byte textcolor_R, byte textcolor_G, byte textcolor_B,
			boolean isBgColor, byte bgcolor_R, byte bgcolor_G, byte bgcolor_B,
			int binding){
		
		this.flowCount = flowCount;
		this.baseline = baseline;
		this.viewType = viewType;
		this.letterSpacing = letterSpacing;
		this.linePitch = linePitch;
		this.margin = margin;
		// fontName is stored as given, including null.
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.boldFlag = boldFlag;
		this.rubyFlag = rubyFlag;
		this.isTextColor = isTextColor;
		this.textcolor_R = textcolor_R;
		this.textcolor_G = textcolor_G;
		this.textcolor_B = textcolor_B;
		this.isBgColor = isBgColor;
		this.bgcolor_R = bgcolor_R;
		this.bgcolor_G = bgcolor_G;
		this.bgcolor_B = bgcolor_B;
		// The binding is meant to be XE_BINDING_NONE, RIGHT or LEFT (0-2), but any int is kept.
		this.binding = binding;
	}
	
	/**
	 * フロー数を取得
	 * 
	 * @return フロー数
	 */
	public int getFlowCount() {
		return this.flowCount;
	}
	
	/**
	 * 横書き/縦書きを取得<br>
	 * 　横書き:DIRECTION_HORIZONTAL<br>
	 * 　縦書き:DIRECTION_VERTICAL
	 * 
	 * @return 横書き/縦書き
	 */
	public int getBaseline() {
		return this.baseline;
	}
	
	/**
	 * 最大描画範囲/文字などを取得<br>
	 * 　最大描画範囲:XE_DEFAULT_ATTRIBUTE_MAXIMUM<br>
	 * 　文字サイズ　大:XE_DEFAULT_ATTRIBUTE_BIG<br>
	 * 　文字サイズ　中:XE_DEFAULT_ATTRIBUTE_MEDIUM<br>
	 * 　文字サイズ　小:XE_DEFAULT_ATTRIBUTE_SMALL<br>
	 * 　最小描画範囲:XE_DEFAULT_ATTRIBUTE_MINIMUM
	 * 
	 * @return 最大描画範囲/文字などを取得
	 */
	public int getViewType(){
		return this.viewType;
	}
	
	/**
	 * 文字間隔を取得
	 * 　XE_TEXTINFO_CHARPITCH_NORMAL 標準<br>
	 * 　XE_TEXTINFO_CHARPITCH_NARROW 狭い<br>
	 * 　XE_TEXTINFO_CHARPITCH_WIDE 広い
	 * 
	 * @return 文字間隔
	 */
	public int getLetterSpacing(){
		return this.letterSpacing;
	}
	
	/**
	 * 行ピッチを取得
	 * 　XE_TEXTINFO_LINEPITCH_NORMAL 標準<br>
	 * 　XE_TEXTINFO_LINEPITCH_NARROW 狭い<br>
	 * 　XE_TEXTINFO_LINEPITCH_WIDE 広い
	 * 
	 * @return 行ピッチ
	 */
	public int getLinePitch(){
		return this.linePitch;
	}
	
	/**
	 * マージンを取得
	 * 　XE_TEXTINFO_MARGIN_NORMAL:最小 0%<br>
	 * 　XE_TEXTINFO_MARGIN_1:マージン25%<br>
	 * 　XE_TEXTINFO_MARGIN_2:マージン50%<br>
	 * 　XE_TEXTINFO_MARGIN_3:マージン75%<br>
	 * 　XE_TEXTINFO_MARGIN_MAX:最大 100%
	 * 
	 * @return マージン
	 */
	public int getMargin(){
		return this.margin;
	}
	
	/**
	 * フォント名を取得
	 * 
	 * @return フォント名
	 */
	public String getFontName(){
		return this.fontName;
	}
	
	/**
	 * 文字サイズを取得
	 * 
	 * @return 文字サイズ
	 */
	public int getFontSize(){
		return this.fontSize;
	}
	
	/**
	 * 太字を取得
	 * 　XE_DEFAULT_ATTRIBUTE_NONE	設定なし<br>
	 * 　XE_DEFAULT_ATTRIBUTE_TRUE	True 設定<br>
	 * 　XE_DEFAULT_ATTRIBUTE_TRUE_ONLY	True 設定のみ<br>
	 *  XE_DEFAULT_ATTRIBUTE_FALSE	False 設定<br>
	 *  XE_DEFAULT_ATTRIBUTE_FALSE_ONLY	False 設定のみ
	 * 
	 * @return 太字
	 */
	public int getBoldFlag(){
		return this.boldFlag;
	}
	
	/**
	 * ルビを取得
	 * 　XE_DEFAULT_ATTRIBUTE_NONE	設定なし<br>
	 * 　XE_DEFAULT_ATTRIBUTE_TRUE	True 設定<br>
	 * 　XE_DEFAULT_ATTRIBUTE_TRUE_ONLY	True 設定のみ<br>
	 *  XE_DEFAULT_ATTRIBUTE_FALSE	False 設定<br>
	 *  XE_DEFAULT_ATTRIBUTE_FALSE_ONLY	False 設定のみ
	 * 
	 * @return ルビ
	 */
	public int getRubyFlag(){
		return this.rubyFlag;
	}
	
	/**
	 * 文字色'true:置換えない 'false:置換える を取得
	 * 
	 * @return 文字色'true:置換えない 'false:置換える
	 */
	public boolean getIsTextColor(){
		return this.isTextColor;
	}
	
	/**
	 * 文字色Rを取得
	 * 
	 * @return 文字色R
	 */
	public byte getTextColor_R(){
		return this.textcolor_R;
	}
	
	/**
	 * 文字色Gを取得
	 * 
	 * @return 文字色G
	 */
	public byte getTextColor_G(){
		return this.textcolor_G;
	}
	
	/**
	 * 文字色Bを取得
	 * 
	 * @return 文字色B
	 */
	public byte getTextColor_B(){
		return this.textcolor_B;
	}
	
	/**
	 * 背景色'true:置換えない 'false:置換える を取得
	 * 
	 * @return 背景色'true:置換えない 'false:置換える
	 */
	public boolean getIsBgColor(){
		return this.isBgColor;
	}
	
	/**
	 * 背景色Rを取得
	 * 
	 * @return 背景色R
	 */
	public byte getBgColor_R(){
		return this.bgcolor_R;
	}
	
	/**
	 * 背景色Gを取得
	 * 
	 * @return 背景色G
	 */
	public byte getBgColor_G(){
		return this.bgcolor_G;
	}
	
	/**
	 * 背景色Bを取得
	 * 
	 * @return 背景色B
	 */
	public byte getBgColor_B(){
		return this.bgcolor_B;
	}
	
	/**
	 * 綴じを取得
	 * 
	 * @return 綴じ
	 */
	public int getBinding(){
		return this.binding;
	}
}
