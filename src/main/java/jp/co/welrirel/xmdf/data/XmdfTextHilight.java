package jp.co.welrirel.xmdf.data;

import android.graphics.Rect;

import java.util.List;

import jp.co.welrirel.base.ebook.data.TextHilight;

/**
 * テキストのハイライト表示情報の管理
 *
 */
public class XmdfTextHilight implements TextHilight {

	/** ハイライトの種類*/
	private int mType = 2;


	/**
	 * ハイライトの種類を取得する
	 *
	 * @return ハイライトの種類
	 */
	@Override
	public int getType() {
		// The type starts at 2 until setType is called.
		return mType;
	}

	/**
	 * ハイライトの種類を設定する
	 *
	 * @param type
	 *            ハイライトの種類
	 */
	public void setType(int type) {
		this.mType = type;
	}


	/**
	 * ハイライトの位置を設定する
	 *
	 * @param rect
	 *            ハイライトの位置
	 */
	public void addHilightRect(Rect rect) {
		// 何もしない
	}

	/**
	 * ハイライトの位置リストを取得する
	 *
	 * @return ハイライトの位置リスト
	 */
	@Override
	public List<Rect> getHilightRectList() {
		// Always returns null; rectangles given to addHilightRect are dropped, so callers must
		// handle a null list.
		return null;
	}

}
