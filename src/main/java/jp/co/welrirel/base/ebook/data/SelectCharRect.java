package jp.co.welrirel.base.ebook.data;

import android.graphics.RectF;

import java.util.List;

/**
 * 選択した文字の矩形と、各矩形のページ.
 */
public interface SelectCharRect {

	/** 選択矩形のリスト. */
	public List<RectF> getSelectRectList();

	/** index 番目の矩形のページindex. */
	public int getPageIndex(int index);

	/** 選択矩形が等しいか. */
	public boolean equals(SelectCharRect selectCharRect);
}
