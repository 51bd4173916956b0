// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The x labels of a chart and its data sets, whose entries index into those labels.
 */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    private List<String> mXVals = new ArrayList<String>();
    private List<T> mDataSets = new ArrayList<T>();

    public List<String> getXVals() {
        return mXVals;
    }

    public void addXValue(String xVal) {
        mXVals.add(xVal);
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    public void addDataSet(T d) {
        mDataSets.add(d);
    }

    public List<T> getDataSets() {
        return mDataSets;
    }
}
