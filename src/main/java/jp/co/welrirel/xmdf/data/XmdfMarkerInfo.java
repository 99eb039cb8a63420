/*
 * Extends MarkerInfo with a list of RectF areas created on the first addArea call. getArea returns
 * null before that call; afterwards it returns a read-only view that still shows areas added
 * later.
 */
package jp.co.welrirel.xmdf.data;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welrirel.base.ebook.data.MarkerInfo;

public class XmdfMarkerInfo extends MarkerInfo {

    /** 領域のリスト. */
    private List<RectF> mArea = null;

    public List<RectF> getArea() {
        return mArea != null ? Collections.unmodifiableList(mArea) : null;
    }

    public void addArea(RectF tf) {
        if (mArea == null) {
            mArea = new ArrayList<RectF>();
        }

        mArea.add(tf);
    }
}
