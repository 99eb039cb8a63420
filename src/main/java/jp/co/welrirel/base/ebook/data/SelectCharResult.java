package jp.co.welrirel.base.ebook.data;

import android.graphics.RectF;

import java.util.List;

/**
 * 文字の選択結果.
 */
public interface SelectCharResult {

	/** 選択矩形のリスト. */
	public List<RectF> getSelectRectList();

	/** 選択矩形が等しいか. */
	public boolean equals(SelectCharResult selectCharResult);
}
