package jp.zensatec.libebook.book;

/**
 * EBookのジャンプ情報を格納するオブジェクト。 ある場所をタッチすると、ある場所に飛ぶという情報を格納する。
 * 
 */
public class EBookJump {
    /** ジャンプ元の領域の上端Y座標 */
    public final int mTop;
    /** ジャンプ元の領域の左端X座標 */
    public final int mLeft;
    /** ジャンプ元の領域の下端Y座標 */
    public final int mBottom;
    /** ジャンプ元の領域の右端X座標 */
    public final int mRight;
    /** ジャンプ先のページ */
    public final int mNumber;

    /**
     * EbookJumpを構築。
     * 
     * @param left
     *            　ジャンプ元の領域の左端X座標。
     * @param top
     *            　ジャンプ元の領域の上端Y座標。
     * @param right
     *            　ジャンプ元の領域の右端X座標。
     * @param bottom
     *            　ジャンプ元の領域の下端Y座標。
     * @param number
     *            　ジャンプ先のページ。
     */
    public EBookJump(int top, int left, int bottom, int right, int number) {
        // Arguments come in top, left, bottom, right order, not the order of the @param list;
        // swapping them transposes the region.
        this.mTop = top;
        this.mLeft = left;
        this.mBottom = bottom;
        this.mRight = right;
        this.mNumber = number;
    }

    @Override
    public String toString() {
        // Prints as [left, top, right, bottom] followed by the target page.
        return "[" + mLeft + ", " + mTop + ", " + mRight + ", " + mBottom + "] "
                + mNumber;
    }
}
