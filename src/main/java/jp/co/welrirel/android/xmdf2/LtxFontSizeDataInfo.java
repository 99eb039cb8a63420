package jp.co.welrirel.android.xmdf2;

/**
 * Ltx フォントサイズの保持クラス
 *
 */
public class LtxFontSizeDataInfo {
	/**
	 * フォントサイズ(縦)
	 */
	private LtxFontSizeInfo[] fontSizeVInfo;
	/**
	 * フォントサイズ(横)
	 */
	private LtxFontSizeInfo[] fontSizeHInfo;

	/**
	 * コンストラクタ
	 * @param fontSizeVInfo 縦書き用情報
	 * @param fontSizeHInfo 横書き用情報
	 * @throws IllegalArgumentException 引数（fontSizeVInfo、fontSizeHInfo）がnullの場合
	 */
	public LtxFontSizeDataInfo(LtxFontSizeInfo[] fontSizeVInfo, LtxFontSizeInfo[] fontSizeHInfo)
			throws IllegalArgumentException {
		// Both arrays are required, but empty arrays pass. They are kept by reference, so later
		// changes made by the caller show through the getters.
		if (fontSizeVInfo == null || fontSizeHInfo == null) {
			throw new IllegalArgumentException();
		}
		this.fontSizeVInfo = fontSizeVInfo;
		this.fontSizeHInfo = fontSizeHInfo;
	}

	/**
	 * フォントサイズ(縦)を取得
	 * @return フォントサイズ(縦)
	 */
	public LtxFontSizeInfo[] getFontSizeVInfo() {
		return this.fontSizeVInfo;
	}
	/**
	 * フォントサイズ(横)を取得
	 * @return フォントサイズ(横)
	 */
	public LtxFontSizeInfo[] getFontSizeHInfo() {
		return this.fontSizeHInfo;
	}
}
