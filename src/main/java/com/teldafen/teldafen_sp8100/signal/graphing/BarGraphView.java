/*
 * Shows one vertical bar per series, holding that series' most recent value. redrawGraph builds a
 * new BarChart with the y axis taken from yMin, yMax and yTicks. It then adds one single-entry
 * dataset per series, fills the bars through refreshGraph, and hands the chart to the base class
 * for layout. Later values reach refreshGraph through GraphSeries.setFVAL. refreshGraph trims each
 * series to one point at x 0, which the fixed 0..1 range from getValidXValueRange lets pruning
 * keep.
 */
package com.teldafen.teldafen_sp8100.signal.graphing;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

import java.util.ArrayList;

public class BarGraphView extends GraphViewBase {

    /**
     * Constructor.
     * @param context The context.
     * @param attr The attribute set.
     * @param name The graph name.
     * @param fConfig The fConfig data.
     */
    public BarGraphView(Context context, AttributeSet attr, String name, byte[] fConfig) {
        super(context, attr, name, fConfig);
        // redrawGraph replaces this chart with one that carries a BarData, which calcXVals and
        // refreshGraph read through graph.getData().
        graph = new BarChart(context, attr);
        removeAllViews();
        addView(graph);
    }

    @Override
    public void calcXVals() {
        // Each series gets one x label, in series order, so bar i sits under label i. An unnamed
        // series gets an empty label. xLabels is not set here, because this class has its own
        // getValidXValueRange.
        ChartData data = graph.getData();
        data.getXVals().clear();
        for(GraphSeries series : this.series) {
            if(series.getName() != null) {
                data.addXValue(series.getName());
            } else {
                data.addXValue("");
            }
        }
    }

    public void redrawGraph() {
        BarChart newGraph = new BarChart(context, attrs);
        newGraph.setData(new BarData());
        // The field must point at the new chart before calcXVals and refreshGraph run, since both
        // work on graph rather than on newGraph.
        graph = newGraph;
        // Set basic properties.
        YAxis yAxisRight = newGraph.getAxisRight();
        yAxisRight.setEnabled(false);

        YAxis yAxisLeft = newGraph.getAxisLeft();
        yAxisLeft.setDrawLabels(true);
        yAxisLeft.setAxisMinValue(yMin);
        yAxisLeft.setAxisMaxValue(yMax);
        yAxisLeft.setLabelCount(yTicks, true);
        yAxisLeft.setDrawGridLines(showYGrid);

        calcXVals();

        for(int idx = 0; idx < series.size(); idx++) {
            GraphSeries series = this.series.get(idx);
            BarDataSet dataSet = new BarDataSet(new ArrayList<BarEntry>(), series.getName());
            // Each dataset starts with a single entry of value 0 at x index idx; refreshGraph
            // later overwrites that value with the series' latest y.
            dataSet.addEntry(new BarEntry(0, idx));
            dataSet.setColor(series.getColor());
            dataSet.setLabel(series.getName());
            dataSet.setValueTextSize(16);
            newGraph.getData().addDataSet(dataSet);
        }

        refreshGraph();

        // The base redrawGraph sets the x axis and legend, then lays the chart out with the title
        // and axis labels.
        super.redrawGraph();
    }

    public int[] getValidXValueRange() {
        // GraphSeries.pruneValues drops points whose x is outside 0..1; refreshGraph moves the
        // kept point to x 0 so it stays.
        return new int[] {0, 1};
    }

    public void refreshGraph() {
        // Refresh the data in each dataset.
        int idx = 0;
        // We only care about the last value.
        for(GraphSeries series : this.series) {
            ArrayList<GraphSeries.GraphPoint> points = (ArrayList<GraphSeries.GraphPoint>) series.getValues();
            if(!points.isEmpty()) {
                if(points.size() > 1) {
                    // Example: points (5, 10) and (6, 20) collapse to the single point (0, 20),
                    // and 20 becomes the bar height.
                    GraphSeries.GraphPoint lastPoint = points.get(points.size() - 1);
                    // Just change the X value to be 0.
                    lastPoint.setX(0);
                    points.clear();
                    points.add(lastPoint);
                }
                GraphSeries.GraphPoint lastPoint = points.get(points.size() - 1);
                // A series with no matching dataset is skipped but still advances idx, which keeps
                // series i tied to dataset i.
                if(idx < graph.getData().getDataSetCount()) {
                    // Update the bar.
                    DataSet<BarEntry> dataSet = ((DataSet<BarEntry>) graph.getData().getDataSetByIndex(idx));
                    if(dataSet.getEntryCount() > 0) {
                        BarEntry lastEntry = dataSet.getEntryForIndex(dataSet.getEntryCount() - 1);
                        lastEntry.setVal(lastPoint.getY());
                        lastEntry.setXIndex(idx);
                    }
                }
            }

            idx++;
        }

        graph.notifyDataSetChanged();
        graph.invalidate();
        invalidate();
    }
}
