// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.animation;

/**
 * Animation phases of a chart; this stand-in never animates, so both phases stay 1.
 */
public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
