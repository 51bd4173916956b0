// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/**
 * A labelled, coloured list of entries, kept in the order they were added.
 */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    public enum Rounding { UP, DOWN }

    protected List<T> mYVals;
    private String mLabel;
    private int mColor = Color.BLUE;
    private boolean mDrawValues = true;
    private float mValueTextSize = 9f;
    protected boolean mVisible = true;
    protected YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

    public DataSet(List<T> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    @Override
    public int getEntryCount() {
        return mYVals.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mYVals.get(index);
    }

    public void addEntry(T e) {
        mYVals.add(e);
    }

    /**
     * The entry at xIndex (the first of several for DOWN, the last for UP); without one, the entry
     * with the nearest x index below it for DOWN or above it for UP, or the nearest on the other
     * side when that side has none. Null when the set is empty.
     */
    @Override
    public T getEntryForXIndex(int xIndex, Rounding rounding) {
        T below = null, above = null;
        for(T e : mYVals) {
            int x = e.getXIndex();
            if(x <= xIndex && (below == null || x > below.getXIndex())) {
                below = e;
            }
            if(x >= xIndex && (above == null || x <= above.getXIndex())) {
                above = e;
            }
        }
        if(rounding == Rounding.DOWN) {
            return below != null ? below : above;
        }
        return above != null ? above : below;
    }

    /**
     * Position of this very entry in the set, or -1.
     */
    @Override
    public int getEntryIndex(T e) {
        return mYVals.indexOf(e);
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    /**
     * Size in dp of the value text drawn at each entry.
     */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    @Override
    public float getValueTextSize() {
        return mValueTextSize;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }
}
