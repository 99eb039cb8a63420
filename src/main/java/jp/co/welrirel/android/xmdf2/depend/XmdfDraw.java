/*
 * Draws onto Android canvases supplied by the caller: single text characters, RGB565 and ARGB
 * images, lines, filled rectangles, and a line-based script in HTML canvas syntax. A character
 * draw runs through drawCharXY2. It optionally paints a background, then reloads font metrics
 * through settingCurrentFontSize only when the font name or size changes. Next it decides on
 * clipping, adds an offset from getShiftXY, and builds a scale, rotate and skew matrix before
 * calling drawText. The scratch fields mChar, mTextBounds, mFontRect, mPaintChar and
 * mDrawImageBitmap are overwritten by each call. createContext makes a page bitmap, which
 * getBgColor reads back and getBitmapContextData encodes as JPEG.
 */
package jp.co.welrirel.android.xmdf2.depend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import jp.co.welrirel.android.xmdf2.ImageUpdateListener;

/**
 * XmdfDrawクラス
 * 文字、画像、線、矩形、キャンバスコマンドの描画を行う。
 */
public class XmdfDraw implements ImageUpdateListener {

    /**
     * getBgColor reads from mForwardBitmap when it is handed this canvas, releaseBitmap recycles
     * both, and getForwardCanvas returns the canvas as it stands.
     */
    private Canvas mForwardCanvas = null;
    private Bitmap mForwardBitmap = null;
    /**
     * Scratch bitmap for one image draw, recycled as soon as it is drawn; getBgColor also points
     * it at whichever bitmap it reads.
     */
    private Bitmap mDrawImageBitmap = null;

    /**
     * Pixel staging buffers kept between image draws and reallocated only when a larger image
     * needs more room than their limit.
     */
    private ShortBuffer shortBuffer = null;
    private IntBuffer intBuffer = null;

    private Paint mPaintChar = new Paint();
    private Rect mRectChar = new Rect();
    private XmdfFontInfo mXmdfFontInfo = XmdfFontInfo.getInstace();
    /**
     * Cache key for the loaded font; the initial size of -1 makes the first character draw always
     * run settingCurrentFontSize.
     */
    private String mPrevFontName = "";
    private int mPrevFontSize = -1;
    /**
     * Positive distance used as the drawText y origin; mIntBaseLine is its rounded copy for the
     * integer bounds arithmetic in getShiftXY.
     */
    private float mBaseLine = 0;
    private int mIntBaseLine = 0;
    private boolean mBoldFlag;
    private boolean mItalicFlag;
    /**
     * Horizontal offsets for half-width and box-drawing characters drawn at 90 degrees, measured
     * once per font load from the glyphs 'M' and '┼'.
     */
    private int mRotateShiftHalfCodeBase = 0;
    private int mRotateShiftBoxCodeBase = 0;
    /**
     * Last color pushed to mPaintChar, so setColor runs only when textColor changes.
     */
    private int mColorChar = 0;

    /**
     * Text size that the font info returns for the requested size; the paint uses this value,
     * while layout maths keep using fontSize.
     */
    private int mReviseFontSize = 0;
    /**
     * These carry the same values as the shiftFlags literals that getShiftXY compares against.
     */
    private static final int BV_VFC_SHIFT;
    private static final int BV_VFC_SHIFT1;
    private static final int BV_VFC_SHIFT2;
    private static final int BV_VFC_SHIFT3;
    private static final int BV_VFC_SHIFT4_R180;

    /**
     * Static, so the bold font name is shared by every instance; when bold is set, drawCharXY2
     * loads this font after the resolved one.
     */
    private static String mBoldFontName = "";

    static {
        BV_VFC_SHIFT = 16;
        BV_VFC_SHIFT1 = 16;
        BV_VFC_SHIFT2 = 48;
        BV_VFC_SHIFT3 = 80;
        BV_VFC_SHIFT4_R180 = 148;
    }

    private Typeface mTypeface = null;
    private Rect mTextBounds = new Rect();
    private Rect mFontRect = new Rect();

    /**
     * Holds one or two UTF-16 units for the character being drawn; mCharCount says how many
     * drawText may use.
     */
    private char[] mChar = new char[2];
    private int mCharCount = 0;

    /**
     * Shared by the background and fill-rectangle draws; drawLineXY2 swaps in a fresh Paint, which
     * drops the round stroke cap set by the background draw.
     */
    private Paint mPaintOther = new Paint();
    private Rect mRect = new Rect();

    /**
     * Registers font files from external storage, then initialises XmdfLayout; the context and
     * size arguments are not kept.
     */
    public XmdfDraw(Context context, int width, int height) {

        setFontList();

        XmdfLayout.init();
    }

    /**
     * Draws one character in a cell charWidth wide and fontSize high at x,y. The steps run in
     * order: background, remapping of a few code points for vertical text, font family resolution,
     * per-font nudges, clipping, shift, transform matrix, then text. rotate is in degrees.
     * shiftFlags bit 0x10 asks for glyph-bound alignment inside the clip box. A clip box whose
     * right and bottom are both zero means no clip.
     */
    public void drawCharXY2(int x, int y, int charWidth, int fontSize, int clipLeft,
                            int clipTop, int clipRight, int clipBottom, char firstChar, char secondChar, boolean hasSecondChar,
                            int textColor, int bgColor, int rotate, int shiftFlags, boolean horizontal, boolean bold,
                            boolean italic, boolean skipBackground, boolean mirror, boolean forceClipping, String mFontFamily,
                            Canvas mCanvas) {

        String str = mFontFamily;

        // 背景色の描画を省略しない場合のみ背景色を描画する
        if (!skipBackground)
            drawBGColorCharXY2(charWidth, fontSize, x, y, bgColor, rotate, clipLeft, clipTop, clipRight, clipBottom, mCanvas);

        // Balanced by the restore at the end, so the clip, matrix and skew set below never leak
        // into the caller's canvas.
        mCanvas.save();
        mChar[0] = firstChar;
        mChar[1] = '\0';
        mCharCount = 1;
        if (hasSecondChar) {
            mChar[1] = secondChar;
            mCharCount = 2;
        }
        // Applies only to a lone unit in vertical text: 8216 and 8217 are drawn as 8242, and 8220
        // and 8221 as 8243.
        if (!horizontal && mChar[1] == '\0') {
            switch (mChar[0]) {
                case 8216:
                case 8217:
                    mChar[0] = 8242;
                    break;
                case 8220:
                case 8221:
                    mChar[0] = 8243;
                    break;
                default:
                    break;
            }
        }

        // Takes the first "sans-serif" or "serif" entry and maps it to a fixed font name;
        // otherwise str ends as the last entry. For example, "A,serif" gives the serif replacement
        // and "A,B" gives "B".
        for (String fontName : mFontFamily.split(",")) {
            if (fontName.compareTo("sans-serif") == 0) {
                str = "IPAex\u30B4\u30B7\u30C3\u30AF";
                break;
            } else if (fontName.compareTo("serif") == 0) {
                str = "\u6E38\u660E\u671D\u4F53 Pr6 M";
                break;
            } else {
                str = fontName;
            }
        }
        // In vertical text, code 12540 drawn in the serif replacement font gets 2 extra degrees of
        // rotation (90 becomes 92). When bold is set, the check uses the bold font name rather
        // than str.
        if (bold) {
            if ((mBoldFontName.compareTo("\u6E38\u660E\u671D\u4F53 Pr6 M") == 0) && (!horizontal) &&
                    (mChar[0] == 12540)) {
                rotate += 2;
            }
        } else {
            if ((str.compareTo("\u6E38\u660E\u671D\u4F53 Pr6 M") == 0) && (!horizontal) &&
                    (mChar[0] == 12540)) {
                rotate += 2;
            }
        }

        // Both replacement fonts draw '―' as code 8212, which the dash tweaks further down then
        // match.
        if (((str.equals("\u6E38\u660E\u671D\u4F53 Pr6 M")) || (str.equals("IPAex\u30B4\u30B7\u30C3\u30AF"))) && ((mChar[0] == '―'))) {
            mChar[0] = 8212;
        }
        // Skips the font reload when name and size match the cache from the previous call.
        if ((mPrevFontSize != fontSize) || (str == null) || (!mPrevFontName.equals(str))) {
            settingCurrentFontSize(str, fontSize);
        }
        // Loading the bold font also overwrites mPrevFontName, so the next non-bold call sees a
        // mismatch and reloads the regular font.
        if (bold) {
            settingCurrentFontSize(mBoldFontName, fontSize);
        }
        if (mBoldFlag != bold) {
            mBoldFlag = bold;
        }
        if (mItalicFlag != italic) {
            mItalicFlag = italic;
        }
        if (mColorChar != textColor) {
            mPaintChar.setColor(textColor);
            mColorChar = textColor;
        }
        // Moves vertical parentheses right for the gothic replacement font by fontSize/20 plus 1,
        // 2 or 3. For example, size 30 gives 2, size 50 gives 4 and size 100 gives 8.
        if (bold) {
            if ((mBoldFontName.compareTo("IPAex\u30B4\u30B7\u30C3\u30AF") == 0) && (!horizontal) &&
                    (mChar[0] == '(' || mChar[0] == ')')) {
                if (fontSize < 40) {
                    x += fontSize / 20 + 1;
                } else if (fontSize < 80) {
                    x += fontSize / 20 + 2;
                } else {
                    x += fontSize / 20 + 3;
                }
            }
        } else {
            if ((str.compareTo("IPAex\u30B4\u30B7\u30C3\u30AF") == 0) && (!horizontal) &&
                    (mChar[0] == '(' || mChar[0] == ')')) {
                if (fontSize < 40) {
                    x += fontSize / 20 + 1;
                } else if (fontSize < 80) {
                    x += fontSize / 20 + 2;
                } else {
                    x += fontSize / 20 + 3;
                }
            }
        }

        // Clipping is skipped for italic text, so the skewed glyph may extend past the cell.
        boolean rst = IsNecessaryCharClipping(clipRight - clipLeft, clipBottom - clipTop, charWidth, fontSize, rotate, forceClipping);

        if ((rst) && (!this.mItalicFlag)) {
            ExecuteClipping(mCanvas, clipLeft, clipTop, clipRight, clipBottom);
        }
        // Under bit 0x10 the position restarts at the clip's left edge and getShiftXY supplies the
        // full x offset; otherwise rotate 90 adds a centering offset to the given x.
        if ((shiftFlags & 0x10) != 0) {
            x = clipLeft;
        }
        if (((shiftFlags & 0x10) != 0) || (rotate == 90)) {
            int[] shiftXY = getShiftXY(charWidth, fontSize, clipLeft, clipRight, rotate, shiftFlags, mirror);

            x += shiftXY[0];
            y += shiftXY[1];
        }
        float f1;
        float f2;
        // Dashes in the gothic replacement font move back 2, 4 or 6 pixels along the text
        // direction, depending on size, and are scaled by 1.22 on both axes.
        if ((str.equals("IPAex\u30B4\u30B7\u30C3\u30AF")) && ((mChar[0] == 8212) || (mChar[0] == 8213))) {
            if ((rotate == 0) || (rotate == 180)) {
                if (fontSize < 40) {
                    x -= 2;
                } else if (fontSize < 80) {
                    x -= 4;
                } else {
                    x -= 6;
                }
            } else if ((rotate == 90) || (rotate == 270)) {
                if (fontSize < 40) {
                    y -= 2;
                } else if (fontSize < 80) {
                    y -= 4;
                } else {
                    y -= 6;
                }
            }
            f1 = 1.22F;
            f2 = 1.22F;
        } else {
            f1 = 1.0F;
            f2 = 1.0F;
        }
        // Dashes and the codes 9472 and 9473 in the serif replacement font get 2 percent more
        // scale and a 1-pixel move back along x or y, depending on rotation.
        if ((str.equals("\u6E38\u660E\u671D\u4F53 Pr6 M")) &&
                ((mChar[0] == 8212) || (mChar[0] == 8213) || (mChar[0] == 9472) || (mChar[0] == 9473))) {
            f1 *= 1.02F;
            f2 *= 1.02F;
            if (rotate == 0) {
                x--;
            } else if (rotate == 90) {
                y--;
            } else if (rotate == 180) {
                x--;
            } else if (rotate == 270) {
                y--;
            }
        }
        // setMatrix replaces the canvas's whole current matrix, so x,y act as absolute device
        // coordinates rather than being added to any transform the caller set.
        Matrix localMatrix = new Matrix();

        // When mirrored, rotation is applied about the origin before the x axis is flipped.
        // Otherwise the glyph is rotated about the centre of the fontSize square that
        // settingCurrentFontSize stored in mRectChar.
        if (mirror) {
            localMatrix.postRotate(rotate);
            localMatrix.postScale(-f1, f2);
            localMatrix.postTranslate(x, y);
            mCanvas.setMatrix(localMatrix);
        } else {
            localMatrix.postScale(f1, f2);
            localMatrix.postTranslate(x, y);
            mCanvas.setMatrix(localMatrix);

            if (rotate != 0) {
                mCanvas.rotate(rotate, mRectChar.exactCenterX(), mRectChar.exactCenterY());
            }
        }
        // Upright vertical text is skewed along y. Horizontal or sideways text is skewed left
        // along x and shifted right by a quarter of fontSize (10 pixels at size 40) to offset the
        // lean.
        if (mItalicFlag) {
            if (mirror) {
                mCanvas.skew(0.25F, 0);
            } else if (horizontal || ((!horizontal) && ((rotate == 90) || (rotate == 270)))) {
                mCanvas.skew(-0.25F, 0);
                mCanvas.translate(0.25F * fontSize, 0);
            } else {
                mCanvas.skew(0, 0.25F);
            }
        }
        // On API levels below 21 the two named fonts are drawn with drawPosText and only the first
        // unit. All other fonts also draw one unit. Bold is imitated by drawing the same glyph
        // again 1 pixel to the right.
        if ((str.compareTo("\u6E38\u660E\u671D\u4F53 Pr6 M") == 0) || (str.compareTo("IPAex\u30B4\u30B7\u30C3\u30AF") == 0)) {
            if (Build.VERSION.SDK_INT < 21) {
                float[] posXY = {0.0F, mBaseLine};
                mCanvas.drawPosText(mChar, 0, 1, posXY, mPaintChar);
                if (mBoldFlag) {
                    posXY[0] += 1.0F;
                    mCanvas.drawPosText(mChar, 0, 1, posXY, mPaintChar);
                }
            } else {
                mCanvas.drawText(mChar, 0, mCharCount, 0.0F, mBaseLine, mPaintChar);
                if (mBoldFlag) {
                    mCanvas.drawText(mChar, 0, mCharCount, 1.0F, mBaseLine, mPaintChar);
                }
            }
        } else {
            mCanvas.drawText(mChar, 0, 1, 0.0F, mBaseLine, mPaintChar);
            if (this.mBoldFlag) {
                mCanvas.drawText(mChar, 0, 1, 1.0F, mBaseLine, mPaintChar);
            }
        }
        mCanvas.restore();
    }

    /**
     * Returns {dx, dy}. Under bit 0x10, glyph bounds are turned into distances from a box fontSize
     * high and clip-width wide. Only the exact values 16, 48, 80 and 148 set an offset; any other
     * value yields {0, 0}. Without the bit, rotate 90 yields a horizontal centering offset and dy
     * stays 0. In expressions like a - b + c >> 3, the addition happens before the shift.
     */
    private int[] getShiftXY(int charWidth, int fontSize, int clipLeft, int clipRight, int rotate, int shiftFlags, boolean mirror) {
        int shiftX = 0;
        int shiftY = 0;
        int rotateShiftX = 0;
        int[] arr = new int[2];

        if ((shiftFlags & 0x10) != 0) {

            mPaintChar.getTextBounds(mChar, 0, 1, mTextBounds);
            mFontRect.set(0, fontSize, clipRight - clipLeft, 0);

            // Example with fontSize 40, baseline 34, bounds top -30 and bottom 2: top becomes
            // |40-34+30| = 36 and bottom becomes |40-34-2| = 4.
            mTextBounds.top = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.top);
            mTextBounds.bottom = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.bottom);

            // Continuing the example with clip width 40 and bounds left 3, right 37: dx = 3 - (6
            // >> 2) = 2 and dy = -(4 - 8/2) = 0.
            if (shiftFlags == 16) {
                shiftX += mFontRect.right - mTextBounds.right -
                        (mFontRect.right - mTextBounds.right + mTextBounds.left >> 2);

                shiftY -= mFontRect.top - mTextBounds.top -
                        (mFontRect.top - mTextBounds.top + mTextBounds.bottom) / 2;

            } else if (shiftFlags == 48) {
                shiftX += mFontRect.right - mTextBounds.right -
                        (mFontRect.right - mTextBounds.right + mTextBounds.left >> 3);

                shiftY -= mFontRect.top - mTextBounds.top -
                        (mFontRect.top - mTextBounds.top + mTextBounds.bottom >> 3);

            } else if (shiftFlags == 80) {
                shiftX += mFontRect.right - mTextBounds.right -
                        (mFontRect.right - mTextBounds.right + mTextBounds.left >> 3);

                shiftY += mTextBounds.bottom -
                        (mFontRect.top - mTextBounds.top + mTextBounds.bottom >> 3);

            } else if (shiftFlags == 148) {
                shiftX -= mFontRect.right - mTextBounds.right -
                        (mFontRect.right - mTextBounds.right + mTextBounds.left >> 3);

                shiftY -= mTextBounds.bottom -
                        (mFontRect.top - mTextBounds.top + mTextBounds.bottom >> 3);
            }
            arr[0] = shiftX;
            arr[1] = shiftY;
            return arr;
        }
        // Half-width and box-drawing glyphs reuse the per-font offsets; any other glyph is
        // measured inside a box that is clip-width high and charWidth wide.
        if (rotate == 90) {

            if (isHalfChar(mChar, 1)) {
                rotateShiftX = mRotateShiftHalfCodeBase;
            } else if (isBoxDrawingCode(mChar, 1)) {
                rotateShiftX = mRotateShiftBoxCodeBase;
            } else {
                mPaintChar.getTextBounds(mChar, 0, 1, mTextBounds);
                mFontRect.set(0, clipRight - clipLeft, charWidth, 0);

                mTextBounds.top = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.top);
                mTextBounds.bottom = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.bottom);

                // Glyphs in the right-align set move toward one edge and those in the left-align
                // set toward the other, each keeping one eighth of the free space as margin; all
                // other glyphs are centered.
                if (isAlignRightCode(mChar, 1)) {

                    rotateShiftX += mFontRect.top - mTextBounds.top -
                            (mFontRect.top - mTextBounds.top + mTextBounds.bottom >> 3);

                } else if (isAlignLeftCode(mChar, 1)) {

                    rotateShiftX -= mTextBounds.bottom - (mFontRect.top - mTextBounds.top + mTextBounds.bottom >> 3);

                } else {

                    // The two distances are swapped when mirrored, which flips the sign of the
                    // centering offset.
                    if (mirror) {
                        rotateShiftX = getCenteringDots(mFontRect.top - mTextBounds.top, mTextBounds.bottom);
                    } else {
                        rotateShiftX = getCenteringDots(mTextBounds.bottom, mFontRect.top - mTextBounds.top);
                    }
                }
            }
        }
        arr[0] = rotateShiftX;
        arr[1] = shiftY;
        return arr;
    }

    /**
     * Font info queries are bracketed by fontLockStart and fontLockEnd. A negative baseline is
     * made positive. Measuring 'M' and '┼' then gives the rotated-shift bases for half-width and
     * box characters. Last, the rotation square and the cache key are set.
     */
    private void settingCurrentFontSize(String fontName, int fontSize) {

        char[] char_M = {'M'};

        mXmdfFontInfo.fontLockStart(fontName, fontSize);
        mTypeface = mXmdfFontInfo.getTypeface(fontName);
        mReviseFontSize = mXmdfFontInfo.getReviseSize(fontName, fontSize);
        mBaseLine = mXmdfFontInfo.getBaseLine(fontName, fontSize);
        mBaseLine = (mBaseLine < 0.0F ? -mBaseLine : mBaseLine);
        mXmdfFontInfo.fontLockEnd();
        mPaintChar.setTypeface(mTypeface);
        mPaintChar.setTextSize(mReviseFontSize);
        mPaintChar.setAntiAlias(true);

        mIntBaseLine = Math.round(mBaseLine);

        mPaintChar.getTextBounds(char_M, 0, 1, mTextBounds);
        mTextBounds.top = Math.abs(fontSize - mIntBaseLine - mTextBounds.top);
        mTextBounds.bottom = Math.abs(fontSize - mIntBaseLine - mTextBounds.bottom);
        mRotateShiftHalfCodeBase = getCenteringDots(mTextBounds.bottom, fontSize - mTextBounds.top);
        char_M[0] = '┼';
        mPaintChar.getTextBounds(char_M, 0, 1, mTextBounds);
        mTextBounds.top = Math.abs(fontSize - mIntBaseLine - mTextBounds.top);
        mTextBounds.bottom = Math.abs(fontSize - mIntBaseLine - mTextBounds.bottom);
        mRotateShiftBoxCodeBase = getCenteringDots(mTextBounds.bottom, fontSize - mTextBounds.top);
        mRectChar.set(0, 0, fontSize, fontSize);
        mPrevFontName = fontName;
        mPrevFontSize = fontSize;
    }

    /**
     * True only for a single unit in the inclusive range 9472 to 9547.
     */
    private boolean isBoxDrawingCode(char[] chars, int count) {
        if ((count == 1) && (chars[0] >= 9472) && (chars[0] <= 9547)) {
            return true;
        }
        return false;
    }

    /**
     * True only for a single unit equal to 12301, 12303 or 65343.
     */
    private boolean isAlignLeftCode(char[] chars, int count) {
        if ((count == 1) && ((chars[0] == 12301) || (chars[0] == 12303) || (chars[0] == 65343))) {
            return true;
        }
        return false;
    }

    /**
     * True only for a single unit equal to 12300, 12302 or 65507.
     */
    private boolean isAlignRightCode(char[] chars, int count) {
        if ((count == 1) && ((chars[0] == 12300) || (chars[0] == 12302) || (chars[0] == 65507))) {
            return true;
        }
        return false;
    }

    /**
     * True only for a single unit in 33 to 126, equal to 165, or in 65377 to 65439.
     */
    private boolean isHalfChar(char[] chars, int count) {
        if ((count == 1) && (((33 <= chars[0]) && (chars[0] <= 126)) || (165 == chars[0]) || ((65377 <= chars[0]) && (chars[0] <= 65439)))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the move that would even out two margins: 10 and 4 give mid 7 and -3, while 4 and 10
     * give +3. Margins that differ by at most 1 give 0. Integer division truncates, so 3 and 8
     * give mid 5 and +3.
     */
    private int getCenteringDots(int first, int second) {
        int mid = 0;
        int result = 0;

        if ((first == second) || (first + 1 == second) || (first == second + 1)) {
            result = 0;
        } else if (first > second) {
            mid = first + second;
            mid /= 2;
            result = (first - mid) * -1;
        } else {
            mid = first + second;
            mid /= 2;
            result = second - mid;
        }

        return result;
    }

    /**
     * Recycles the forward bitmap and drops both references, so getBgColor then falls back to the
     * page bitmap.
     */
    public void releaseBitmap() {
        if (mForwardBitmap != null) {
            mForwardBitmap.recycle();
            mForwardBitmap = null;
            mForwardCanvas = null;
        }
    }

    /**
     * Note that h comes before w in the arguments. Copies a w by h block at x,y with row stride w
     * into pixels, which must hold at least w*h values. Nothing is read when the chosen bitmap is
     * null.
     */
    public void getBgColor(int x, int y, int h, int w, int[] pixels, Canvas canvas) {
        if (canvas == mForwardCanvas)
            this.mDrawImageBitmap = this.mForwardBitmap;
        else {
            this.mDrawImageBitmap = this.bmpPage;
        }
        if (this.mDrawImageBitmap != null)
            this.mDrawImageBitmap.getPixels(pixels, 0, w, x, y, w, h);
    }

    public void reloadCanvasSize() {
    }

    public void reloadCanvasSizeBySize(int width, int height) {
    }

    /**
     * Draws RGB565 pixels onto canvas within the destination rectangle at screenX+left,
     * screenY+top, sized right by bottom (right and bottom act as a width and a height). If either
     * average is zero, the pixels form a width/mode by height/mode image and the source area is
     * divided by mode. Otherwise they form an originalWidth by originalHeight image and the source
     * area is scaled by averageOuterPixel1/averageOuterPixel2.
     */
    public void drawImageXY2(short[] pixels, int width, int height, int screenX,
                             int screenY, int left, int top, int right, int bottom, int mode,
                             int originalWidth, int originalHeight, int averageOuterPixel1,
                             int averageOuterPixel2, Canvas canvas) {

        try {
            if (averageOuterPixel2 == 0 || averageOuterPixel1 == 0) {

                // mode must be nonzero, because the division would throw ArithmeticException,
                // which the catch below does not handle.
                mDrawImageBitmap = Bitmap.createBitmap(width / mode, height / mode, Bitmap.Config.RGB_565);

                if (mDrawImageBitmap == null) {
                    return;
                }

                // Example with mode 2, left 10 and right 40: the source spans x 5 to 25 and the
                // destination spans screenX+10 to screenX+50.
                Rect src = new Rect(left / mode, top / mode, (left + right) / mode, (top + bottom) / mode);
                Rect dst = new Rect(screenX + left, screenY + top, screenX + left + right, screenY + top + bottom);

                if (shortBuffer == null) {
                    shortBuffer = ShortBuffer.allocate(width / mode * (height / mode));
                }
                if (shortBuffer.limit() < width / mode * (height / mode)) {
                    shortBuffer.clear();
                    shortBuffer = ShortBuffer.allocate(width / mode * (height / mode));
                }
                // copyPixelsFromBuffer reads from the buffer's current position, so the position
                // is reset after put and before the copy; pixels must hold at least the counted
                // number of values.
                shortBuffer.position(0);
                shortBuffer.put(pixels, 0, width / mode * (height / mode));
                shortBuffer.position(0);
                mDrawImageBitmap.copyPixelsFromBuffer(shortBuffer);

                canvas.drawBitmap(mDrawImageBitmap, src, dst, null);

                if (mDrawImageBitmap != null) {
                    mDrawImageBitmap.recycle();
                    mDrawImageBitmap = null;
                }
            } else {
                int axisX;
                int axisY;
                int w;
                int h;

                // Multiplication comes before division to keep precision, e.g. left 10 with ratio
                // 3/2 gives 30/2 = 15.
                axisX = left * averageOuterPixel1 / averageOuterPixel2;
                axisY = top * averageOuterPixel1 / averageOuterPixel2;
                w = right * averageOuterPixel1 / averageOuterPixel2;
                h = bottom * averageOuterPixel1 / averageOuterPixel2;
                mDrawImageBitmap = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.RGB_565);
                if (mDrawImageBitmap == null) {
                    return;
                }
                Rect src = new Rect(axisX, axisY, axisX + w, h + axisY);
                Rect dst = new Rect(screenX + left, screenY + top, screenX + left + right, screenY + top + bottom);

                if (shortBuffer == null) {
                    shortBuffer = ShortBuffer.allocate(originalWidth * originalHeight);
                }
                if (shortBuffer.limit() < originalWidth * originalHeight) {
                    shortBuffer.clear();
                    shortBuffer = ShortBuffer.allocate(originalWidth * originalHeight);
                }
                shortBuffer.position(0);
                shortBuffer.put(pixels, 0, originalWidth * originalHeight);
                shortBuffer.position(0);
                mDrawImageBitmap.copyPixelsFromBuffer(shortBuffer);
                canvas.drawBitmap(mDrawImageBitmap, src, dst, null);

                if (mDrawImageBitmap != null) {
                    mDrawImageBitmap.recycle();
                    mDrawImageBitmap = null;
                }
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies width*height ARGB_8888 pixel values into a new bitmap and draws it unscaled at x,y.
     */
    public void drawGCharXY2(int[] pixels, int width, int height, int x, int y,
                             int textHeight, int textWidth, int textColorRed, int textColorGreen,
                             Canvas canvas) {

        try {
            mDrawImageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            if (intBuffer == null) {
                intBuffer = IntBuffer.allocate(width * height);
            }
            if (intBuffer.limit() < width * height) {
                intBuffer.clear();
                intBuffer = IntBuffer.allocate(width * height);
            }
            intBuffer.position(0);
            intBuffer.put(pixels, 0, width * height);
            intBuffer.position(0);
            mDrawImageBitmap.copyPixelsFromBuffer(intBuffer);

            internalDraw(canvas, x, y);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

    }

    /**
     * Each bitmap made for a draw is used once and recycled here, straight after drawing.
     */
    private void internalDraw(Canvas canvas, int x, int y) {
        canvas.drawBitmap(mDrawImageBitmap, x, y, null);

        if (mDrawImageBitmap != null) {
            mDrawImageBitmap.recycle();
            mDrawImageBitmap = null;
        }
    }

    /**
     * Fills a square whose side is the larger of w and h (w 20 and h 40 give 40 by 40), rotated
     * about its own centre and clipped to the cell.
     */
    private void drawBGColorCharXY2(int w, int h, int x, int y, int bgColor, int rotate, int clipLeft, int clipTop, int clipRight, int clipBottom, Canvas canvas) {
        canvas.save();

        ExecuteClipping(canvas, clipLeft, clipTop, clipRight, clipBottom);
        canvas.translate(x, y);

        // w,hの大きい方を描画範囲とする
        if (w > h)
            mRect.set(0, 0, w, w);
        else
            mRect.set(0, 0, h, h);

        canvas.rotate(rotate, mRect.exactCenterX(), mRect.exactCenterY());
        mPaintOther.setStrokeCap(Paint.Cap.ROUND);
        mPaintOther.setColor(bgColor);
        canvas.drawRect(mRect, mPaintOther);
        canvas.restore();
    }

    /**
     * A clip box with both right and bottom equal to zero means no clipping at all.
     */
    private void ExecuteClipping(Canvas canvas, int left, int top, int right, int bottom) {

        if ((right == 0) && (bottom == 0)) {
            return;
        }
        canvas.clipRect(left, top, right, bottom, Region.Op.INTERSECT);
    }

    /**
     * Pushes whichever endpoint is larger on each axis out by 1 pixel, or endX and endY when the
     * values are equal. For example, (0,0) to (10,0) is drawn as (0,0) to (11,1). The new default
     * Paint draws a hairline.
     */
    public void drawLineXY2(int startX, int startY, int endX, int endY, int color, Canvas canvas) {
        mPaintOther = new Paint();
        canvas.save();
        mPaintOther.setColor(color);
        if (startX > endX) {
            startX++;
        } else if (startX <= endX) {
            endX++;
        }
        if (startY > endY) {
            startY++;
        } else if (startY <= endY) {
            endY++;
        }
        canvas.drawLine(startX, startY, endX, endY, mPaintOther);
        canvas.restore();
    }

    /**
     * Translating the canvas lets the shared mRect stay anchored at the origin with size w by h.
     */
    public void drawFillRectXY2(int x, int y, int w, int h, int color, Canvas canvas) {
        mRect.set(0, 0, w, h);
        canvas.save();
        canvas.translate(x, y);
        mPaintOther.setColor(color);
        canvas.drawRect(mRect, mPaintOther);
        canvas.restore();
    }

    public void setAnimation(byte animation) throws RuntimeException {
    }

    /**
     * Does nothing and always returns 0.
     */
    @Override
    public int start() {
        return 0;
    }

    @Override
    public int completed() {
        return 0;
    }

    /**
     * Ignores its arguments and returns the stored forward canvas, which is null until something
     * assigns it.
     */
    public Canvas getForwardCanvas(int width, int height, boolean flag) {
        return mForwardCanvas;
    }

    public void updateScroll() {
    }

    public void updateScroll(int x, int y, boolean flag1, boolean flag2, boolean flag3, int value1, int value2) {
    }


    /**
     * Frees the forward bitmap, the scratch image bitmap and both staging buffers; later image
     * draws allocate new buffers.
     */
    public void releaseMemory() {
        releaseBitmap();
        if (mDrawImageBitmap != null) {
            mDrawImageBitmap.recycle();
        }
        mDrawImageBitmap = null;
        if (shortBuffer != null) {
            shortBuffer.clear();
        }
        shortBuffer = null;
        if (intBuffer != null) {
            intBuffer.clear();
        }
        intBuffer = null;
    }

    /**
     * Scans an xmdffont directory on mounted external storage. It first registers "UserFont" with
     * an empty path, then four recognised file names under fixed family keys; other files are
     * ignored. Nothing is registered if storage is unmounted, the directory is missing or listing
     * fails.
     */
    private void setFontList() {
        String state = Environment.getExternalStorageState();
        File file;
        String str1 = "";
        String path;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            file = new File(Environment.getExternalStorageDirectory().getPath() + "/xmdffont");
            if (file.exists()) {
                final File[] files = file.listFiles();
                if (files == null) {
                    return;
                }
                mXmdfFontInfo.addFontFileSetList("UserFont", "");
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getName().compareTo("ipam.ttf") == 0) {
                        str1 = "serif";
                        path = file.getPath() + "/" + files[i].getName();
                    } else if (files[i].getName().compareTo("ipag.ttf") == 0) {
                        str1 = "sans-serif";
                        path = file.getPath() + "/" + files[i].getName();
                    } else if (files[i].getName().compareTo("TEST-TsukuMinPr6N-RB.otf") == 0) {
                        str1 = "TsukuMin";
                        path = file.getPath() + "/" + files[i].getName();
                    } else if (files[i].getName().compareTo("TEST-TsukuGoPr6N-M.otf") == 0) {
                        str1 = "TsukuGo";
                        path = file.getPath() + "/" + files[i].getName();
                    } else {
                        continue;
                    }
                    mXmdfFontInfo.addFontFileSetList(str1, path);
                }
            }
        }
    }

    /**
     * Runs newline-separated commands in HTML canvas syntax, and each line must match exactly,
     * with no extra spaces. Returns false at the first unknown line, or at a path command before
     * beginPath; commands already run stay drawn. One Paint lasts for the whole script. Malformed
     * numbers throw NumberFormatException.
     */
    public boolean drawCanvas2(String cmd, Canvas canvas) {

        int i;
        String xy[];
        String values[];
        Paint paint = new Paint();
        int r, g, b, a;
        paint.setColor(Color.BLACK);
        float x, y, x1, y1;
        float cx, cy, radius, rs, re;
        boolean ccw;
        String[] commands = cmd.split("\n");
        Path path = null;

        for (i = 0; i < commands.length; i++) {
            if (commands[i].equals("context.save();")) {
                //saveコマンドの処理
                canvas.save();
            } else if (commands[i].equals("context.restore();")) {
                //restoreコマンドの処理
                canvas.restore();
            } else if (commands[i].equals("context.beginPath();")) {
                //beginPathコマンドの処理
                path = new Path();
            } else if (commands[i].equals("context.closePath();")) {
                //closePathコマンドの処理
                if (path == null) return false;
                path.close();
            } else if (commands[i].startsWith("context.moveTo(")) {
                //moveToコマンドの処理
                xy = substring(commands[i], "context.moveTo(", ");").split(",");
                // Coordinates are parsed before the null-path check, so a parse error is thrown
                // even when false would have been returned.
                x = Float.valueOf(xy[0]).floatValue();
                y = Float.valueOf(xy[1]).floatValue();
                if (path == null) return false;
                path.moveTo(x, y);
            } else if (commands[i].startsWith("context.lineTo(")) {
                //lineToコマンドの処理
                xy = substring(commands[i], "context.lineTo(", ");").split(",");
                x = Float.valueOf(xy[0]).floatValue();
                y = Float.valueOf(xy[1]).floatValue();
                if (path == null) return false;
                path.lineTo(x, y);
            } else if (commands[i].startsWith("context.arc(")) {
                //arcコマンドの処理
                xy = substring(commands[i], "context.arc(", ");").split(",");
                cx = Float.valueOf(xy[0]).floatValue();
                cy = Float.valueOf(xy[1]).floatValue();
                radius = Float.valueOf(xy[2]).floatValue();
                rs = Float.valueOf(xy[3]).floatValue();
                re = Float.valueOf(xy[4]).floatValue();
                ccw = Boolean.valueOf(xy[5]).booleanValue();
                // Converts the radian arguments to degrees. Example: 3.14159 becomes about 180.
                // The arc starts at the start angle and sweeps in the requested direction to the end.
                rs = (float) ((rs / Math.PI) * 180);
                re = (float) ((re / Math.PI) * 180);
                if (path == null) return false;
                RectF rectF = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
                // Example with a start of 0 and an end of 90: clockwise gives a sweep of 90.
                // Counter-clockwise gives -90, which is normalised to 270 and passed as -270.
                float sweep = ccw ? (rs - re) : (re - rs);
                if (sweep >= 360) {
                    // A whole circle. arcTo takes its sweep mod 360 and would add nothing, so the
                    // circle goes in as two halves.
                    float half = ccw ? -180 : 180;
                    path.arcTo(rectF, rs, half);
                    path.arcTo(rectF, rs + half, half);
                } else {
                    sweep %= 360;
                    if (sweep < 0) sweep += 360;
                    path.arcTo(rectF, rs, ccw ? -sweep : sweep);
                }
            } else if (commands[i].startsWith("context.lineWidth=")) {
                paint.setStrokeWidth(Float.valueOf(substring(commands[i], "context.lineWidth=", ";")).floatValue());
            } else if (commands[i].startsWith("context.strokeStyle='rgb(")) {
                values = substring(commands[i], "context.strokeStyle='rgb(", ")';").split(",");
                // Channel values are truncated, not rounded, so "12.7" becomes 12.
                r = (int) Float.valueOf(values[0]).floatValue();
                g = (int) Float.valueOf(values[1]).floatValue();
                b = (int) Float.valueOf(values[2]).floatValue();

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.rgb(r, g, b));
            } else if (commands[i].startsWith("context.strokeStyle='rgba(")) {
                values = substring(commands[i], "context.strokeStyle='rgba(", ")';").split(",");
                r = (int) Float.valueOf(values[0]).floatValue();
                g = (int) Float.valueOf(values[1]).floatValue();
                b = (int) Float.valueOf(values[2]).floatValue();
                // Alpha is given on a 0 to 1 scale and converted to 0 to 255.
                a = Math.round(Float.valueOf(values[3]).floatValue() * 255F);

                paint.setStyle(Paint.Style.STROKE);
                paint.setARGB(a, r, g, b);
            } else if (commands[i].startsWith("context.fillStyle='rgb(")) {
                values = substring(commands[i], "context.fillStyle='rgb(", ")';").split(",");
                r = (int) Float.valueOf(values[0]).floatValue();
                g = (int) Float.valueOf(values[1]).floatValue();
                b = (int) Float.valueOf(values[2]).floatValue();

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(r, g, b));
            } else if (commands[i].startsWith("context.fillStyle='rgba(")) {
                values = substring(commands[i], "context.fillStyle='rgba(", ")';").split(",");
                r = (int) Float.valueOf(values[0]).floatValue();
                g = (int) Float.valueOf(values[1]).floatValue();
                b = (int) Float.valueOf(values[2]).floatValue();
                // Example: an alpha of 0.5 gives Math.round(127.5) = 128.
                a = Math.round(Float.valueOf(values[3]).floatValue() * 255F);

                paint.setStyle(Paint.Style.FILL);
                paint.setARGB(a, r, g, b);
            } else if (commands[i].equals("context.stroke();")) {
                if (path == null) return false;
                canvas.drawPath(path, paint);
            } else if (commands[i].equals("context.fill();")) {
                // The FILL style set here stays in effect, so a later stroke() draws filled unless
                // a strokeStyle line comes first.
                paint.setStyle(Paint.Style.FILL);
                if (path == null) return false;
                canvas.drawPath(path, paint);
            } else if (commands[i].equals("context.clip();")) {
                if (path == null) return false;
                // The path is intersected with the current clip, which stays in effect until a
                // restore command.
                canvas.clipPath(path);
            } else if (commands[i].startsWith("context.fillRect(")) {
                //fillRectコマンドの処理
                xy = substring(commands[i], "context.fillRect(", ");").split(",");

                x = Float.valueOf(xy[0]).floatValue();
                y = Float.valueOf(xy[1]).floatValue();
                x1 = Float.valueOf(xy[2]).floatValue();
                y1 = Float.valueOf(xy[3]).floatValue();

                paint.setStyle(Paint.Style.FILL);
                // The arguments are x, y, width and height, so the right edge is x + width.
                canvas.drawRect(x, y, x + x1, y + y1, paint);
            } else if (commands[i].equals("//") || commands[i].length() == 0) {
                //コメント行か、空っぽの行は次の行へ
            } else {
                // 未知のコマンド
                return false;
            }
        }
        return true;
    }

    /**
     * Assumes src starts with head and returns the text between head and the first tail after it,
     * e.g. "context.lineTo(3,4);" gives "3,4". A missing tail makes indexOf return -1, and
     * substring then throws.
     */
    private String substring(String src, String head, String tail) {
        int index = src.indexOf(tail, head.length());
        return src.substring(head.length(), index);
    }

    /**
     * Replaces the page bitmap and canvas; getBgColor reads this bitmap for any canvas other than
     * the forward one.
     */
    public Canvas createContext(int width, int height) {
        bmpPage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmpCanvas = new Canvas(bmpPage);
        return bmpCanvas;
    }

    /**
     * Same as the two-argument form, but also fills the new page with the given RGB color.
     */
    public Canvas createContext(int width, int height, int bgR, int bgG, int bgB) {
        bmpPage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmpCanvas = new Canvas(bmpPage);
        bmpCanvas.drawRGB(bgR, bgG, bgB);
        return bmpCanvas;
    }

    /**
     * Ignores its argument, drops the page references and always returns true.
     */
    public boolean deleteContext(Canvas ctx) {
        bmpCanvas = null;
        bmpPage = null;
        return true;
    }

    public Bitmap getCanvasBitmap() {
        return bmpPage;
    }

    /**
     * Encodes the page as JPEG at quality 100, which discards alpha; returns null when no page
     * exists.
     */
    public byte[] getBitmapContextData() {
        if (bmpPage != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmpPage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            return bos.toByteArray();
        } else {
            return null;
        }
    }

    private Canvas bmpCanvas = null;
    private Bitmap bmpPage = null;

    /**
     * Static setter, so the bold font name changes for every instance.
     */
    public static void setBoloFont(String fontName) {
        mBoldFontName = fontName;
    }

    public static String getBoloFont() {
        return mBoldFontName;
    }

    /**
     * True when forced, or when the clip box does not exactly match the cell. For any rotation
     * other than 0 or 180, the cell's width and height are swapped. For example, charWidth 20,
     * fontSize 40 and rotate 90 with a 40 by 20 clip box need no clip.
     */
    private boolean IsNecessaryCharClipping(int clipWidth, int clipHeight, int charWidth, int charHeight, int rotate, boolean force_clipping) {

        if (force_clipping == true) {
            return true;
        }

        if (rotate == 0 || rotate == 180) {
            if (clipWidth != charWidth || clipHeight != charHeight) {
                return true;
            }
        } else {
            if (clipWidth != charHeight || clipHeight != charWidth) {
                return true;
            }
        }

        return false;
    }
}
