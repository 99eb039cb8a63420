/*
 * A GridView paints a bitmap tiled across its whole area behind its items, starting at the top of
 * the first visible child so the pattern moves as the grid scrolls. setBackgroundImage loads or
 * clears the bitmap, and setBackground swaps it for a plain color.
 */
package jp.zensatec.ebireader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

public class ScrollableGridView extends GridView {

    private Bitmap mBackground;

    public ScrollableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundImage(int resource) {
        // A resource ID of 0 clears the bitmap, so dispatchDraw draws no tiles.
        if (resource == 0) {
            mBackground = null;
            return;
        }

        mBackground = BitmapFactory.decodeResource(getResources(), resource);
    }
    
    /**
     * Takes an int color, not a Drawable; clearing the bitmap keeps the color from being covered.
     */
    public void setBackground(int color) {
        mBackground = null;
        setBackgroundColor(color);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mBackground != null) {
            int offset = 0;
            // Example: first child top -30 with a 100-pixel-high bitmap gives rows at -30, 70, 170
            // and so on below the view height.
            if (getChildCount() > 0) {
                offset = getChildAt(0).getTop();
            }

            int w = mBackground.getWidth();
            int h = mBackground.getHeight();

            for (int y = offset, my = getHeight(); y < my; y += h) {
                for (int x = 0, mx = getWidth(); x < mx; x += w) {
                    canvas.drawBitmap(mBackground, x, y, null);
                }
            }

        }
        // Drawn after the tiles so the items cover them.
        super.dispatchDraw(canvas);
    }
}
