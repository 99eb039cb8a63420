package jp.co.welrirel.base.ebook.data;

import android.graphics.Rect;

import java.util.List;

/**
 * 文字のハイライト.
 */
public interface TextHilight {

	/** ハイライトの種類. */
	public int getType();

	/** ハイライトの矩形. */
	public List<Rect> getHilightRectList();
}
