// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.components;

/**
 * Settings of a y axis: the value range that spans the chart's height and its labels.
 */
public class YAxis {
    public enum AxisDependency { LEFT, RIGHT }

    private boolean mEnabled = true;
    private boolean mDrawLabels = true;
    private boolean mDrawGridLines = true;
    private float mAxisMinValue = 0f;
    private float mAxisMaxValue = 0f;
    private int mLabelCount = 6;
    // Labels are always spread evenly from min to max here, so force is only stored.
    private boolean mForceLabels = false;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setAxisMinValue(float min) {
        mAxisMinValue = min;
    }

    public float getAxisMinValue() {
        return mAxisMinValue;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaxValue = max;
    }

    public float getAxisMaxValue() {
        return mAxisMaxValue;
    }

    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }
}
