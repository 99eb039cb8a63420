/*
 * Plain holder for one rectangle, given as top, left, bottom and right, plus its number;
 * EBook.getJump returns these in arrays.
 */
package jp.zensatec.ebireader.book;

public class EBookJump {
    public int mTop;
    public int mLeft;
    public int mBottom;
    public int mRight;
    public int mNumber;

    public EBookJump(int top, int left, int bottom, int right, int number) {
        mTop = top;
        mLeft = left;
        mBottom = bottom;
        mRight = right;
        mNumber = number;
    }
}
