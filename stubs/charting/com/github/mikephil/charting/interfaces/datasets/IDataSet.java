// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

/**
 * What a chart reads from any data set.
 */
public interface IDataSet<T extends Entry> {
    int getEntryCount();

    T getEntryForIndex(int index);

    T getEntryForXIndex(int xIndex, DataSet.Rounding rounding);

    int getEntryIndex(T e);

    int getColor();

    String getLabel();

    boolean isVisible();

    boolean isDrawValuesEnabled();

    float getValueTextSize();

    YAxis.AxisDependency getAxisDependency();
}
