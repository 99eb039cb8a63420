/*
 * Mutable holder for one marker: a unique key, start and end offsets kept as strings, an int
 * color, a comment and a creation date string. The string fields start empty rather than null and
 * the color starts at 0. A fresh instance therefore returns no nulls until a setter is given null,
 * which each setter stores as given.
 */
package jp.co.welrirel.base.ebook.data;

public class MarkerInfo {

    /** 一意キー. */
    private String mUniqueKey = "";

    /** 開始オフセット. */
    private String mStartPos = "";

    /** 終了オフセット. */
    private String mEndPos = "";

    /** 色. */
    private int mColor = 0;

    /** コメント. */
    private String mComment = "";

    /** 作成日(日付文字列). */
    private String mInputDate = "";

	public String getUniqueKey() {
		return mUniqueKey;
	}
	public void setUniqueKey(String uniqueKey) {
		this.mUniqueKey = uniqueKey;
	}
	public String getStartPos() {
		return mStartPos;
	}
	public void setStartPos(String startPos) {
		this.mStartPos = startPos;
	}
	public String getEndPos() {
		return mEndPos;
	}
	public void setEndPos(String endPos) {
		this.mEndPos = endPos;
	}
	public int getColor() {
		return mColor;
	}
	public void setColor(int color) {
		this.mColor = color;
	}
	public String getComment() {
		return mComment;
	}
	public void setComment(String comment) {
		this.mComment = comment;
	}
	public String getInputDate() {
		return mInputDate;
	}
	public void setInputDate(String inputDate) {
		this.mInputDate = inputDate;
	}
}
