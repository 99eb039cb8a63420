/*
 * Implements DrawInfo with a single stored flag, the nombre-drawable permission, which starts
 * false.
 */
package jp.co.welrirel.xmdf.data;

import android.graphics.Rect;

import java.util.List;

import jp.co.welrirel.base.ebook.data.CharInfo;
import jp.co.welrirel.base.ebook.data.DrawInfo;
import jp.co.welrirel.base.ebook.data.TextHilight;

/**
 * XMDF用の描画Info.<br>
 */
public class XmdfDrawInfo implements DrawInfo {
	/** ノンブルの表示許可. */
	private boolean isNombreDrawable = false;

	/**
	 * ノンブルの表示許可を参照する.
	 * @return ノンブルの表示許可
	 */
	@Override
    public boolean isNombreDrawable() {
		return isNombreDrawable;
	}

	/**
	 * ノンブルの表示許可を設定する.
	 * @param isNombreDrawable ノンブルの表示許可
	 */
	public void setNombreDrawable(boolean isNombreDrawable) {
		this.isNombreDrawable = isNombreDrawable;
	}

	/**
	 * This getter and the next two always return null rather than an empty list, so callers must
	 * check for null before iterating.
	 */
	@Override
    public List<CharInfo> getCharInfoList() {
		return null;
	}

	@Override
    public List<Rect> getImageRectList() {
		return null;
	}

	@Override
    public List<TextHilight> getSearchHilightList() {
		return null;
	}
}
