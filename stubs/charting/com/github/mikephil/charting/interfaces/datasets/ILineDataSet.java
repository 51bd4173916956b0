// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.data.Entry;

/**
 * What a line renderer reads from a line data set.
 */
public interface ILineDataSet extends IDataSet<Entry> {
    float getCircleRadius();

    int getCircleColor(int index);

    int getCircleHoleColor();

    boolean isDrawCirclesEnabled();

    float getLineWidth();

    /**
     * Null for a solid line.
     */
    DashPathEffect getDashPathEffect();
}
