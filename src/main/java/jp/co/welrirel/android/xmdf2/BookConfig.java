package jp.co.welrirel.android.xmdf2;

/**
 * 複合ファイル書式対応コンテンツ閲覧API<br>
 * BookConfigクラス<br>
 * BookConfigクラスは書籍コンテンツ特有の情報を保持します。<br>
 *
 */
public class BookConfig {

	/** 書籍インデックス機能 */
	public boolean indexAvailable;

	/** 書籍情報取得機能 */
	public boolean bookInfoAvailable;

	/** 履歴戻し機能 */
	public boolean historyBackwardAvailable;

	/** 履歴進み機能 */
	public boolean historyForwardAvailable;

	/** 書籍先頭へジャンプ機能 */
	public boolean topOfBookAvailable;

	/** 書籍末尾へジャンプ機能 */
	public boolean endOfBookAvailable;

	/** 誌面表示方向機能 */
	public boolean directionAvailable;

	/** ルビ表示機能 */
	public boolean rubyAvailable;

	/** フォントサイズ変更機能 */
	public boolean fontSizeAvailable;

	/** フォントBOLD変更機能 */
	public boolean fontBoldAvailable;

	/** フォント名変更機能 */
	public boolean fontNameAvailable;

	/** 書籍／小口フィット機能 */
	public boolean fitAvailable;

	/** リンク下線表示機能 */
	public boolean linkUnderLAvailable;

	/** 文字色変更機能 */
	public boolean fgColorAvailable;

	/** 背景色変更機能 */
	public boolean bgColorAvailable;

	/** リンク色変更機能 */
	public boolean lkColorAvailable;

	/** コミック見開き表示変更機能 */
	public boolean comicPageViewAvailable;

	/** 辞書の見出し語へのブックマーク */
	public boolean dictBookMarkAvailable;

	/** 見出し語カードの登録機能 */
	public boolean wordBookAvailable;

	/** 拡大読みをするジャンプ機能 */
	public boolean sJumpAvailable;
	
	/** 横幅フィット機能 */
	public boolean horizontalFitAvailable;
	
	/**
	 * 表示可否フラグチェック<br>
	 * 書籍のインデックス機能があるかどうかを返します。<br>
	 *
	 * @return true 書籍のインデックス機能がある<br>
	 *         false 書籍のインデックス機能はない
	 */
	public boolean isIndexAvailable() {
		// The fields are public, so these getters return whatever was last written directly. All
		// of them default to false until set.
		return indexAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 書籍情報取得機能があるかどうかを返します。<br>
	 *
	 * @return true 書籍情報取得機能がある<br>
	 *         false 書籍情報取得機能はない
	 */
	public boolean isBookInfoAvailable() {
		return bookInfoAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 履歴戻し機能があるかどうかを返します。<br>
	 *
	 * @return true 履歴戻し機能がある<br>
	 *         false 履歴戻し機能はない
	 */
	public boolean isHistoryBackwardAvailable() {
		return historyBackwardAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 履歴進み機能があるかどうかを返します。<br>
	 *
	 * @return true 履歴進み機能がある<br>
	 *         false 履歴進み機能はない
	 */
	public boolean isHistoryForwardAvailable() {
		return historyForwardAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 書籍先頭ジャンプ機能があるかどうかを返します。<br>
	 *
	 * @return true 書籍先頭ジャンプ機能がある<br>
	 *         false 書籍先頭ジャンプ機能はない
	 */
	public boolean isTopOfBookAvailable() {
		return topOfBookAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 書籍末尾へジャンプ機能があるかどうかを返します。<br>
	 *
	 * @return true 書籍末尾へジャンプ機能がある<br>
	 *         false 書籍末尾へジャンプ機能はない
	 */
	public boolean isEndOfBookAvailable() {
		return endOfBookAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 誌面表示方向機能があるかどうかを返します。<br>
	 *
	 * @return true 誌面表示方向機能がある<br>
	 *         false 誌面表示方向機能はない
	 */
	public boolean isDirectionAvailable() {
		return directionAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * ルビ表示機能があるかどうかを返します。<br>
	 *
	 * @return true ルビ表示機能がある<br>
	 *         false ルビ表示機能はない
	 */
	public boolean isRubyAvailable() {
		return rubyAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * フォントサイズ変更機能があるかどうかを返します。<br>
	 *
	 * @return true フォントサイズ変更機能がある<br>
	 *         false フォントサイズ変更機能はない
	 */
	public boolean isFontSizeAvailable() {
		return fontSizeAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 *
	 * フォントBOLD変更機能があるかどうかを返します。<br>
	 *
	 * @return true フォントBOLD変更機能がある<br>
	 *         false フォントBOLD変更機能はない
	 */
	public boolean isFontBoldAvailable() {
		return fontBoldAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 *
	 * フォント名変更機能があるかどうかを返します。<br>
	 *
	 * @return true フォント名変更機能がある<br>
	 *         false フォント名変更機能はない
	 */
	public boolean isFontNameAvailable() {
		return fontNameAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 書籍／小口フィット機能があるかどうかを返します。<br>
	 *
	 * @return true 書籍／小口フィット機能がある<br>
	 *         false 書籍／小口フィット機能はない
	 */
	public boolean isFitAvailable() {
		// fitAvailable and horizontalFitAvailable are separate flags; setting one does not set the
		// other.
		return fitAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * リンク下線表示機能があるかどうかを返します。<br>
	 *
	 * @return true リンク下線表示機能がある<br>
	 *         false リンク下線表示機能はない
	 */
	public boolean isLinkUnderLAvailable() {
		return linkUnderLAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 文字色変更機能があるかどうかを返します。<br>
	 *
	 * @return true 文字色変更機能がある<br>
	 *         false 文字色変更機能はない
	 */
	public boolean isFgColorAvailable() {
		return fgColorAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 背景色変更機能があるかどうかを返します。<br>
	 *
	 * @return true 背景色変更機能がある<br>
	 *         false 背景色変更機能はない
	 */
	public boolean isBgColorAvailable() {
		return bgColorAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * リンク色変更機能があるかどうかを返します。<br>
	 *
	 * @return true リンク色変更機能がある<br>
	 *         false リンク色変更機能はない
	 */
	public boolean isLkColorAvailable() {
		return lkColorAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * コミック見開き表示変更機能があるかどうかを返します。<br>
	 *
	 * @return true コミック見開き表示変更機能がある<br>
	 *         false コミック見開き表示変更機能はない
	 */
	public boolean isComicPageViewAvailable() {
		return comicPageViewAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 辞書の見出し語へのブックマーク機能があるかどうかを返します。<br>
	 *
	 * @return true 辞書の見出し語へのブックマーク機能がある<br>
	 *         false 辞書の見出し語へのブックマーク機能はない
	 */
	public boolean isDictBookMarkAvailable() {
		return dictBookMarkAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 見出し語カードの登録機能があるかどうかを返します。<br>
	 *
	 * @return true 見出し語カードの登録機能がある<br>
	 *         false 見出し語カードの登録機能はない
	 */
	public boolean isWordBookAvailable() {
		return wordBookAvailable;
	}

	/**
	 * 表示可否フラグチェック<br>
	 * 拡大読みをするジャンプ機能があるかどうかを返します。<br>
	 *
	 * @return true 拡大読みをするジャンプ機能がある<br>
	 *         false 拡大読みをするジャンプ機能はない
	 */
	public boolean isSJumpAvailable() {
		return sJumpAvailable;
	}
	
	/**
	 * 表示可否フラグチェック<br>
	 * 横幅フィット機能があるかどうかを返します。<br>
	 *
	 * @return true 横幅フィット機能がある<br>
	 *         false 横幅フィット機能はない
	 */
	public boolean isHorizontalFitAvailable(){
		return horizontalFitAvailable;
	}
}
