// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.data;

/**
 * Data of a bar chart.
 */
public class BarData extends ChartData<BarDataSet> {
}
