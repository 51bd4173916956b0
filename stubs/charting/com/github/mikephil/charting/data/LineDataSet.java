// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Entries drawn as a line, with circle settings for renderers that mark the points.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private float mCircleRadius = 8f;
    private int mCircleColor = Color.BLUE;
    private int mCircleHoleColor = Color.WHITE;
    private boolean mDrawCircles = true;
    private float mLineWidth = 1f;
    private DashPathEffect mDashPathEffect = null;
    // Lines are drawn straight here, so the intensity is only stored.
    private float mCubicIntensity = 0.2f;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setCubicIntensity(float intensity) {
        mCubicIntensity = intensity;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    /**
     * All circles share one colour.
     */
    @Override
    public int getCircleColor(int index) {
        return mCircleColor;
    }

    @Override
    public int getCircleHoleColor() {
        return mCircleHoleColor;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    /**
     * Width in dp.
     */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    /**
     * Dashes and gaps in pixels.
     */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    @Override
    public DashPathEffect getDashPathEffect() {
        return mDashPathEffect;
    }
}
