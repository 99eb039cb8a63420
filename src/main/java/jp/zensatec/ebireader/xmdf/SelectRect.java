/*
 * Groups a start point, an end point and two short offset fields.
 */
package jp.zensatec.ebireader.xmdf;

import android.graphics.Point;

class SelectRect {
    Point startPos;
    Point endPos;
    short useTopOffset;
    short useEndOffset;

}
