// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.components;

/**
 * Settings of the x axis, whose labels are the chart data's x values.
 */
public class XAxis {
    public enum XAxisPosition { BOTTOM }

    // Labels are always drawn below the chart, the only position here.
    private XAxisPosition mPosition = XAxisPosition.BOTTOM;
    private boolean mDrawGridLines = true;
    private int mLabelsToSkip = 0;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    /**
     * Draws every (count + 1)th label, starting with the first.
     */
    public void setLabelsToSkip(int count) {
        mLabelsToSkip = count;
    }

    public int getLabelsToSkip() {
        return mLabelsToSkip;
    }
}
