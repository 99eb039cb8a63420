package jp.co.welrirel.base.ebook.data;

/**
 * 本文が強制する表示の設定. true の項目はユーザーが変更できる.
 */
public class MenuChangeEnableInfo {

	/** 綴じ方向(ベースライン)を変更できる. */
	public boolean baselineEnabelChage;

	/** 背景色を変更できる. */
	public boolean bgColorEnableChange;

	/** 背景画像を変更できる. */
	public boolean bgImageEnableChange;

	/** 文字色を変更できる. */
	public boolean textColorEnableChange;
}
