// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.Transformer;

/**
 * What a line renderer reads from its chart.
 */
public interface LineDataProvider {
    LineData getLineData();

    Transformer getTransformer(YAxis.AxisDependency axis);

    /**
     * The x index at the content's left edge.
     */
    float getXChartMin();

    /**
     * The x index at the content's right edge.
     */
    float getXChartMax();
}
