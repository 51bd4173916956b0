// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The content rect of a chart: its area inside the axis labels and legend.
 */
public class ViewPortHandler {
    // Lets points on an edge pass despite float rounding in the mapping.
    private static final float EDGE_SLACK = 0.01f;

    private final RectF mContentRect = new RectF();

    public void setContentRect(float left, float top, float right, float bottom) {
        mContentRect.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public boolean isInBoundsLeft(float x) {
        return x + EDGE_SLACK >= mContentRect.left;
    }

    public boolean isInBoundsRight(float x) {
        return x - EDGE_SLACK <= mContentRect.right;
    }

    public boolean isInBoundsY(float y) {
        return y + EDGE_SLACK >= mContentRect.top && y - EDGE_SLACK <= mContentRect.bottom;
    }
}
