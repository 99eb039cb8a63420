package jp.co.welrirel.xmdf.data;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.base.ebook.data.SelectCharRect;

/**
 * 文字の選択結果の情報
 *
 */
public class XmdfSelectCharRect implements SelectCharRect {

	/** 選択矩形情報リスト */
	private List<RectF> mSelectRectList = null;

	/** ページインデックスリスト */
	private List<Integer> mPageIndexList = null;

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
	 * ページインデックス値取得
	 * @param index
	 * @return
	 */
	@Override
	public int getPageIndex(int index){
		// Any index at or past the end of the page list gives -1 instead of throwing. The list is
		// only created by the first addRect, so before any rectangle is added every index gives
		// -1.
		return (mPageIndexList != null && index<mPageIndexList.size()) ? mPageIndexList.get(index) : -1;
	}

	/**
	 * 選択矩形情報の等価性を評価する
	 *
	 * @return
	 *	true: 等しい  false: 等しくない
	 */
	@Override
	public boolean equals(SelectCharRect selectCharRect) {

		// The do/while(false) block lets each check exit early with ans still false.
		boolean ans = false;

		do {
			if (selectCharRect == null) {
				break;
			}

			// Only the rectangles are compared, in order; page indices do not affect the result.
			List<RectF> selectRectList = selectCharRect.getSelectRectList();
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
			// Coordinates are compared with != on floats, so 0f and -0f match and a NaN coordinate
			// never matches.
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

			// The loop breaks on the first differing rectangle, so i below the size means a
			// mismatch.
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
	public void addRect(RectF rectF,int pageIndex) {

		// 初回は選択矩形リストを生成する
		if (mSelectRectList == null) {
			// Both lists are created and appended together, so position i in each refers to the
			// same selection rectangle.
			mSelectRectList = new ArrayList<RectF>();
			mPageIndexList = new ArrayList<Integer>();
		}

		// 引数の矩形・ページインデックスを選択矩形情報に追加する
		mSelectRectList.add(rectF);
		mPageIndexList.add(pageIndex);

	}

}
