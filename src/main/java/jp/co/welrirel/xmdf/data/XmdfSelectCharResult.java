/*
 * Collects selection rectangles and compares two selections rectangle by rectangle. addRect
 * creates the list on its first call, so getSelectRectList returns null until a rectangle is
 * added, and equals counts two such null lists as equal.
 */
package jp.co.welrirel.xmdf.data;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.base.ebook.data.SelectCharResult;

/**
 * 文字の選択結果の情報
 *
 */
public class XmdfSelectCharResult implements SelectCharResult {

	/** 選択矩形情報リスト */
	private List<RectF> mSelectRectList = null;

	/**
	 * 選択RECT情報を取得
	 *
	 *@return mSelectRectList
	 */
	@Override
	public List<RectF> getSelectRectList() {
		return mSelectRectList;
	}

	/**
	 * 選択矩形情報の等価性を評価する
	 *
	 * @return
	 *	true: 等しい  false: 等しくない
	 */
	@Override
	public boolean equals(SelectCharResult selectCharResult) {

		boolean ans = false;

		// The do-while(false) block lets each failed check break straight to the single return
		// with ans still false.
		do {
			if (selectCharResult == null) {
				break;
			}

			List<RectF> selectRectList = selectCharResult.getSelectRectList();
			if ((mSelectRectList == null) && (selectRectList == null)) {
				// 両方NULLの場合
				ans = true;
				break;
			}
			if (mSelectRectList == null || selectRectList == null) {
				break;
			}
			if (selectRectList.size() != mSelectRectList.size()) {
				break;
			}

			int i;
			for (i = 0; i < mSelectRectList.size(); i++) {
				RectF rectFTemp = selectRectList.get(i);
				RectF rectF = mSelectRectList.get(i);
				if (rectFTemp.left != rectF.left) {
					break;
				}
				if (rectFTemp.top != rectF.top) {
					break;
				}
				if (rectFTemp.right != rectF.right) {
					break;
				}
				if (rectFTemp.bottom != rectF.bottom) {
					break;
				}
			}

			// The loop stops at the first coordinate that differs and leaves i below the size, so
			// only a full pass counts as equal; for example, two lists of two rectangles that
			// differ only in the second bottom stop with i = 1, and false is returned.
			if (i < mSelectRectList.size()) {
				break;
			}
			ans = true;
		} while (false);

		return ans;
	}

	/**
	 * 選択矩形を追加する
	 */
	public void addRect(RectF rectF) {

		// 初回は選択矩形リストを生成する
		if (mSelectRectList == null) {
			mSelectRectList = new ArrayList<RectF>();
		}

		// 引数の矩形を選択矩形情報に追加する
		mSelectRectList.add(rectF);

	}

}
