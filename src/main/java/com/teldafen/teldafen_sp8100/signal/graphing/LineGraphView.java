/*
 * Draws the base view's series as a line chart and can mark each point with a tinted shape.
 * redrawGraph builds a new chart with one data set per series, in series order, and installs a
 * renderer that draws the shapes. refreshGraph then copies each series' current points into the
 * data set at the same index, hides points outside the auto-scroll window and, when enabled, fits
 * the left axis to the values shown. The five shape drawables are static: they are loaded once per
 * process, on the first construction, and every instance shares them.
 */
package com.teldafen.teldafen_sp8100.signal.graphing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineGraphView extends GraphViewBase {
    /**
     * Once true, later constructions skip loading. An image found missing stays null for the rest
     * of the process, and a null image simply draws no shape.
     */
    private static boolean symbolsLoaded = false;
    private static Drawable SQUARE_IMAGE;
    private static Drawable CIRCLE_IMAGE;
    private static Drawable TRIANGLE_IMAGE;
    private static Drawable DIAMOND_IMAGE;
    private static Drawable HOURGLASS_IMAGE;

    /**
     * getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
     * Resources.NotFoundException, which each try turns into a null image. Every name is looked up
     * in the fixed application package, not the caller's package.
     */
    private static void loadSymbols(Resources resources) {
        if(!symbolsLoaded) {
            symbolsLoaded = true;

            try {
                SQUARE_IMAGE = resources.getDrawable(resources.getIdentifier("square", "drawable", "com.teldafen.teldafen_sp8100"));
            } catch(Resources.NotFoundException e) {
                SQUARE_IMAGE = null;
            }

            try {
                CIRCLE_IMAGE = resources.getDrawable(resources.getIdentifier("circle", "drawable", "com.teldafen.teldafen_sp8100"));
            } catch(Resources.NotFoundException e) {
                CIRCLE_IMAGE = null;
            }

            try {
                TRIANGLE_IMAGE = resources.getDrawable(resources.getIdentifier("triangle", "drawable", "com.teldafen.teldafen_sp8100"));
            } catch(Resources.NotFoundException e) {
                TRIANGLE_IMAGE = null;
            }

            try {
                DIAMOND_IMAGE = resources.getDrawable(resources.getIdentifier("diamond", "drawable", "com.teldafen.teldafen_sp8100"));
            } catch(Resources.NotFoundException e) {
                DIAMOND_IMAGE = null;
            }

            try {
                HOURGLASS_IMAGE = resources.getDrawable(resources.getIdentifier("hourglass", "drawable", "com.teldafen.teldafen_sp8100"));
            } catch(Resources.NotFoundException e) {
                HOURGLASS_IMAGE = null;
            }
        }
    }

    /**
     * removeAllViews drops any children the base constructor added, so this chart is left as the
     * only child.
     */
    public LineGraphView(Context context, AttributeSet attrs, String name, byte[] fConfig) {
        super(context, attrs, name, fConfig);

        loadSymbols(getResources());

        graph = new LineChart(context, attrs);
        removeAllViews();
        addView(graph);
    }

    /**
     * Syncs data set i with series i and edits its entries in place. A series with no data set at
     * its index is skipped, so redrawGraph must have built the data sets first.
     */
    @Override
    public void refreshGraph() {
        LineChart lineChart = ((LineChart) graph);

        ArrayList<Double> visibleYValues = new ArrayList<>();
        calcXVals();

        for(int i = 0; i < series.size(); ++i) {
            if(i >= lineChart.getData().getDataSetCount())
                continue;

            LineDataSet dataSet = (LineDataSet) lineChart.getData().getDataSetByIndex(i);
            ArrayList<GraphSeries.GraphPoint> points = (ArrayList<GraphSeries.GraphPoint>) series.get(i).getValues();

            // Pads the data set with placeholder entries (value 0, x index 0) until it has one
            // entry per point, and the loop below overwrites each one. Entries beyond the current
            // point count are not removed here.
            while(points.size() > dataSet.getEntryCount()) {
                dataSet.addEntry(new Entry(0.0f, 0));
            }

            // With autoScrollX, 50 points and numPoints 20, indexes 30 to 49 pass the window test
            // (50 − 30 = 20) and are placed. Indexes 0 to 29 get x index −1, which puts them
            // before the first x label.
            for(int k = 0; k < points.size(); ++k) {
                Entry entry = dataSet.getEntryForIndex(k);
                GraphSeries.GraphPoint point = points.get(k);

                // while auto-scrolling, points older than the last numPoints are hidden
                if(!autoScrollX || points.size() - k <= numPoints) {
                    // Only shown points count toward the auto y-range.
                    visibleYValues.add(point.getY() * yScale);
                    //set the index to this data points index in xLabels list
                    //(or to the end of the list if the label is missing)
                    String xValLabel = "" + (point.getX() * xScale);
                    // The label is matched as the exact string of the scaled double; for example x
                    // 2 with xScale 0.5 gives "1.0", so xLabels must hold the same text. A missing
                    // label puts the entry one past the last label and keeps its earlier value;
                    // only a match updates the value.
                    int index = xLabels.indexOf(xValLabel);
                    if(index < 0) {
                        entry.setXIndex(xLabels.size());
                    } else {
                        entry.setXIndex(index);
                        entry.setVal((float) (point.getY() * yScale));
                    }
                }
                else
                    entry.setXIndex(-1);
            }
        }

        // With autoScrollY and shown scaled values 3, −1 and 7, the left axis becomes −1 to 7.
        // Otherwise the range set in redrawGraph stays.
        YAxis yAxis = lineChart.getAxisLeft();

        // Collections.max/min throw on an empty list, so with no shown point the range is kept.
        if(autoScrollY && !visibleYValues.isEmpty()) {
            //if using auto-scrolling, set the range of the left y-axis to match the max and min y-values
            yAxis.setAxisMaxValue(Collections.max(visibleYValues).floatValue());
            yAxis.setAxisMinValue(Collections.min(visibleYValues).floatValue());
        }

        //notify the view that data has changed and redraw
        graph.notifyDataSetChanged();
        // notifyDataSetChanged makes the chart recompute from the edited entries before invalidate
        // schedules its redraw. The final invalidate also repaints this container.
        graph.invalidate();

        invalidate();
    }

    /**
     * Builds a fresh LineChart on every call, so entries from the previous chart are dropped and
     * refreshGraph must fill them again. The left axis starts at yMin to yMax scaled by yScale,
     * with yTicks forced labels; for example yMin 0, yMax 5 and yScale 2 give 0 to 10.
     */
    @Override
    public void redrawGraph() {
        LineChart lineChart = new LineChart(context, attrs);
        // The renderer gets a reference to the series list, so changes made in place to that list
        // reach its per-index line types.
        lineChart.setRenderer(new SymbolLineChartRenderer(series, lineChart, lineChart.getAnimator(), lineChart.getViewPortHandler()));

        // disable right y-axis
        lineChart.getAxisRight().setEnabled(false);

        // set left y-axis range to the maximum and minimum y-values
        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setAxisMinValue((float) (yMin * yScale));
        yAxis.setAxisMaxValue((float) (yMax * yScale));
        yAxis.setLabelCount(yTicks, true);

        yAxis.setDrawGridLines(showYGrid);

        // initialize lineChart data
        lineChart.setData(new LineData());
        // Data sets are added in series order, because refreshGraph and the renderer both pair
        // data set i with series i.
        for(GraphSeries series : this.series) {
            LineDataSet dataSet = new LineDataSet(new ArrayList<Entry>(), series.getName());
            // This radius also sets the size of the drawn shape: the renderer halves it and spans
            // that half on each side of the point.
            dataSet.setCircleRadius(6);
            dataSet.setCubicIntensity(0);
            dataSet.setDrawValues(false);
            dataSet.setColor(series.getColor());
            dataSet.setCircleColor(series.getColor());
            dataSet.setLineWidth(1f);
            // Each DASHED line type gets 5-unit dashes with 5-unit gaps and phase 0. The shape at
            // each point comes from the renderer, not from here.
            if (series.getLineType() == GraphSeries.LineType.DASHED
                    || series.getLineType() == GraphSeries.LineType.DASHED_SQUARE
                    || series.getLineType() == GraphSeries.LineType.DASHED_CIRCLE
                    || series.getLineType() == GraphSeries.LineType.DASHED_TRIANGLE
                    || series.getLineType() == GraphSeries.LineType.DASHED_DIAMOND
                    || series.getLineType() == GraphSeries.LineType.DASHED_HOURGLASS) {
                dataSet.enableDashedLine(5,5,0);
            }

            lineChart.getData().addDataSet(dataSet);
        }

        // The new chart becomes graph before the base redraw runs.
        graph = lineChart;
        super.redrawGraph();
    }

    /**
     * Keeps the library's line drawing but replaces its extras pass, which normally draws the
     * point circles, so drawSymbols paints a shape in their place.
     */
    private class SymbolLineChartRenderer extends LineChartRenderer {
        ArrayList<GraphSeries> series;
        public SymbolLineChartRenderer(ArrayList<GraphSeries> series, LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
            super(chart, animator, viewPortHandler);
            this.series = series;
        }

        @Override
        public void drawExtras(Canvas c) {
            drawSymbols(c);
        }

        /**
         * Follows the library's circle pass, using the same visible-entry window, animation phases
         * and bounds checks, but draws a drawable at each entry instead of a circle.
         */
        protected void drawSymbols(Canvas c) {
            mRenderPaint.setStyle(Paint.Style.FILL);

            float phaseX = mAnimator.getPhaseX();
            float phaseY = mAnimator.getPhaseY();

            float[] pointBuffer = new float[2];
            List<ILineDataSet> dataSets = mChart.getLineData().getDataSets();
            GraphSeries currSeries = null;

            // If there are more data sets than series, the extra data sets keep the last series'
            // line type, because currSeries is only replaced while i is in range.
            for(int i = 0; i < dataSets.size(); ++i) {
                if(i < series.size())
                    currSeries = series.get(i);

                ILineDataSet dataSet = dataSets.get(i);

                // Hidden data sets, data sets with circles turned off and empty data sets draw no
                // shapes.
                if(!dataSet.isVisible() || !dataSet.isDrawCirclesEnabled() || dataSet.getEntryCount() == 0)
                    continue;

                mCirclePaintInner.setColor(dataSet.getCircleHoleColor());

                Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

                int entryCount = dataSet.getEntryCount();

                int min = mMinX < 0 ? 0 : mMinX;

                Entry entryFrom = dataSet.getEntryForXIndex(min, DataSet.Rounding.DOWN);
                Entry entryTo = dataSet.getEntryForXIndex(mMaxX, DataSet.Rounding.UP);

                // When both ends resolve to the same entry, the window is widened by one entry
                // back. maxx is at least minx + 2 and is capped at the entry count; for example,
                // both ends at index 3 of 10 give minx 2 and maxx 4, so entries 2 and 3 are
                // visited.
                int diff = (entryFrom == entryTo) ? 1 : 0;

                int minx = Math.max(dataSet.getEntryIndex(entryFrom) - diff, 0);
                int maxx = Math.min(Math.max(minx + 2, dataSet.getEntryIndex(entryTo) + 1), entryCount);

                float circleRadius = dataSet.getCircleRadius() / 2f;

                // phaseX limits how far through the window an animation has reached; for example
                // minx 0, maxx 10 and phaseX 0.5 give count 5, so entries 0 to 4 are drawn.
                for (int j = minx, count = (int) Math.ceil((maxx - minx) * phaseX + minx); j < count; j++) {
                    Entry e = dataSet.getEntryForIndex(j);

                    if(e == null)
                        break;

                    pointBuffer[0] = e.getXIndex();
                    // phaseY scales the value so the shapes rise with the animated lines.
                    pointBuffer[1] = e.getVal() * phaseY;

                    trans.pointValuesToPixel(pointBuffer);

                    // The first entry past the right edge ends this data set's loop, while entries
                    // left of the view or outside its height are only skipped.
                    if (!mViewPortHandler.isInBoundsRight(pointBuffer[0]))
                        break;

                    if (!mViewPortHandler.isInBoundsLeft(pointBuffer[0])
                            || !mViewPortHandler.isInBoundsY(pointBuffer[1]))
                        continue;

                    int color = dataSet.getCircleColor(j);
                    Drawable symbol = null;
                    mRenderPaint.setColor(color);

                    // SOLID and DASHED types share a shape. Any other line type, or a missing
                    // series, draws nothing for the entry.
                    if(currSeries != null) {
                        switch(currSeries.getLineType()) {
                            case SOLID_SQUARE:
                            case DASHED_SQUARE:
                                symbol = SQUARE_IMAGE;
                                break;
                            case SOLID_CIRCLE:
                            case DASHED_CIRCLE:
                                symbol = CIRCLE_IMAGE;
                                break;
                            case SOLID_TRIANGLE:
                            case DASHED_TRIANGLE:
                                symbol = TRIANGLE_IMAGE;
                                break;
                            case SOLID_DIAMOND:
                            case DASHED_DIAMOND:
                                symbol = DIAMOND_IMAGE;
                                break;
                            case SOLID_HOURGLASS:
                            case DASHED_HOURGLASS:
                                symbol = HOURGLASS_IMAGE;
                                break;
                        }
                    }

                    if(symbol != null) {
                        // The drawables are static and shared by all charts, so the tint and
                        // bounds are set again before every draw. SRC_ATOP paints the entry's
                        // circle colour over the drawable's opaque pixels, inside a box twice
                        // circleRadius wide centred on the point.
                        symbol.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        symbol.setBounds((int) (pointBuffer[0] - circleRadius), (int) (pointBuffer[1] - circleRadius),
                                (int) (pointBuffer[0] + circleRadius), (int) (pointBuffer[1] + circleRadius));
                        symbol.draw(c);
                    }
                }
            }
        }
    }
}
