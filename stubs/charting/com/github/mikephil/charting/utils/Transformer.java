// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Maps x indexes and values to pixels in the content rect of a view port.
 */
public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private float mXMin = 0f, mXRange = 1f, mYMin = 0f, mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /**
     * xMin..xMax spans the content from left to right, yMin..yMax from bottom to top; an empty
     * range counts as 1, so its values sit at the low edge.
     */
    public void prepare(float xMin, float xMax, float yMin, float yMax) {
        mXMin = xMin;
        mXRange = (xMax == xMin) ? 1f : xMax - xMin;
        mYMin = yMin;
        mYRange = (yMax == yMin) ? 1f : yMax - yMin;
    }

    /**
     * Turns (x index, value) pairs into (x, y) pixels in place.
     */
    public void pointValuesToPixel(float[] pts) {
        RectF content = mViewPortHandler.getContentRect();
        for(int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = content.left + (pts[i] - mXMin) / mXRange * content.width();
            pts[i + 1] = content.bottom - (pts[i + 1] - mYMin) / mYRange * content.height();
        }
    }
}
