/*
 * A ListView variant of the same tiling: the bitmap from setBackgroundImage is repeated behind the
 * rows, starting at the top of the first visible child so it scrolls with the list.
 */
package jp.zensatec.ebireader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

public class ScrollableListView extends ListView {

    private Bitmap mBackground;

    public ScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundImage(int resource) {
        // Replaces any earlier bitmap; this class has no separate call to remove it.
        mBackground = BitmapFactory.decodeResource(getResources(), resource);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mBackground != null) {

            int offset = 0;
            if (getChildCount() > 0) {
                offset = getChildAt(0).getTop();
            }

            int w = mBackground.getWidth();
            int h = mBackground.getHeight();

            // Example: a 300-pixel-wide view with 128-pixel tiles gets columns at 0, 128 and 256.
            for (int y = offset, my = getHeight(); y < my; y += h) {
                for (int x = 0, mx = getWidth(); x < mx; x += w) {
                    canvas.drawBitmap(mBackground, x, y, null);
                }
            }

        }
        // Runs after the tiles so the rows cover them.
        super.dispatchDraw(canvas);
    }
}
