package jp.co.welrirel.base.ebook.data;

import android.graphics.Rect;

import java.util.List;

/**
 * ページ描画の結果.
 */
public interface DrawInfo {

	/** ノンブルを表示してよいか. */
	public boolean isNombreDrawable();

	/** 描画した文字. */
	public List<CharInfo> getCharInfoList();

	/** 描画した画像の矩形. */
	public List<Rect> getImageRectList();

	/** 検索結果のハイライト. */
	public List<TextHilight> getSearchHilightList();
}
