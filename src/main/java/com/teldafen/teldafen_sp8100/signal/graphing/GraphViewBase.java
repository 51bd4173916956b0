/*
 * Lays out a chart with an optional title and x and y axis labels; subclasses supply the chart and
 * its data. The constructor reads flags, decimal counts, x and y scales, row height and point
 * count from a config byte array. graphViewFactory uses the top three flag bits to choose between
 * BarGraphView and LineGraphView. setFEXTENDED sets axis ranges, tick counts and axis names, then
 * calls redrawGraph, which rebuilds the child views around graph. Series register through
 * addSeries. setFVAL stores the current x that series use for new points. calcXVals builds the x
 * labels, and getValidXValueRange turns the first and last label back into raw x values for
 * pruning.
 */
package com.teldafen.teldafen_sp8100.signal.graphing;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.teldafen.teldafen_sp8100.misc.Utils;
import com.teldafen.teldafen_sp8100.signal.RowLayoutDeluxe;
import com.teldafen.teldafen_sp8100.signal.SignalViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * This layout supports the various graphs windows that will be displayed
 * in the custom UI.
 */
public abstract class GraphViewBase extends RowLayoutDeluxe
         implements SignalViewInterface {
    public static final int TITLE_FONT_SIZE = 22;
    public static final int DEFAULT_HEIGHT = 32;
    public static final int Y_AXIS_LABEL_MARGIN = -32,
                            Y_DECIMAL_OFFSET = 4;
    public static final int TITLE_ID = 1, GRAPH_ID = 2, Y_AXIS_ID = 3, X_AXIS_ID = 4;
    public static final int Y_AXIS_ROTATION_ANGLE = 270;
    /**
     * Bits of the flags byte at FLAGS_INDEX in the config; bits 5 to 7 of the same byte hold the
     * graph type.
     */
    public static final byte AUTO_SCROLL_X_BIT_MASK = 0x01, AUTO_SCROLL_Y_BIT_MASK = 0x02,
                             SHOW_LEGEND_BIT_MASK = 0x04, SHOW_X_GRID_BIT_MASK = 0x08,
                             SHOW_Y_GRID_BIT_MASK = 0x10;
    /**
     * The decimals byte holds the x decimal count in its low nibble and the y decimal count in its
     * high nibble.
     */
    public static final byte X_DECIMAL_BITMASK = 0xF, Y_DECIMAL_BITMASK = (byte) 0xF0;
    public static final byte BAR_GRAPH_TYPE = 0, LINE_GRAPH_TYPE = 1;
    public static final byte GRAPH_TYPE_BITMASK = (byte) 0xE0;
    public static final int AXIS_LABELS_FONT_SIZE = 16;

    /**
     * XMIN to YTICKS and LABELS_INDEX are offsets into the setFEXTENDED payload; FLAGS, DECIMALS,
     * the scales, HEIGHT and NUM are offsets into the config array.
     */
    public static final int XAXIS_INDEX = 0, YAXIS_INDEX = 1, XMIN_INDEX = 0,
                            XMAX_INDEX = 2, XTICKS_INDEX = 4, YMIN_INDEX = 6,
                            YMAX_INDEX = 8, YTICKS_INDEX = 10, FLAGS_INDEX = 0,
                            DECIMALS_INDEX = 1, X_SCALE_INDEX = 2, Y_SCALE_INDEX = 4,
                            HEIGHT_INDEX = 6, NUM_INDEX = 7, LABELS_INDEX = 12,
                            TYPE_OFFSET = 5;

    private int viewIndex;
    private int xMin, xMax, xTicks;
    /**
     * Filled by setFEXTENDED; until then they keep Java's default of 0.
     */
    protected int yMin, yMax, yTicks;
    protected int numPoints;
    protected double xScale, yScale;
    /**
     * Labels from the most recent calcXVals; null before it first runs, which makes
     * getValidXValueRange fall back to the full int range.
     */
    protected ArrayList<String> xLabels;
    protected boolean autoScrollX, autoScrollY, showYGrid;
    private boolean showLegend, showXGrid;
    private int graphHeight;
    private int currentXValue;
    private String xAxisName, yAxisName, graphName;
    protected Context context;
    protected AttributeSet attrs;
    // This graphs series.
    protected ArrayList<GraphSeries> series;

    // The graph.
    protected Chart<?> graph;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param name    The graph name.
     * @param fConfig The fConfig data.
     */
    public GraphViewBase(Context context, AttributeSet attr, String name, byte[] fConfig) {
        super(context, attr, null);
        this.context = context;
        this.attrs = attr;
        graphName = name;
        series = new ArrayList<GraphSeries>();
        // This runs inside the super call of the subclass constructor, before the subclass has
        // created graph, so parsing must not touch the chart.
        parseFConfig(fConfig);
    }

    public static GraphViewBase graphViewFactory(Context context, AttributeSet attr, String name, byte[] fConfig) {
        GraphViewBase result;
        // Example: flags 0x21 gives type 1 and a LineGraphView; flags 0x01 gives type 0 and a
        // BarGraphView. Any other type yields null.
        switch(parseGraphType(fConfig[FLAGS_INDEX])) {
            case BAR_GRAPH_TYPE:
                result = new BarGraphView(context, attr, name, fConfig);
                break;
            case LINE_GRAPH_TYPE:
                result = new LineGraphView(context, attr, name, fConfig);
                break;
            default:
                result = null;
        }

        return result;
    }

    /**
     * Add a new series to the graph.
     * @param newSeries The series.
     */
    public void addSeries(GraphSeries newSeries) {
        series.add(newSeries);
        // The back reference lets the series call getCurrentXValue, refreshGraph and
        // getValidXValueRange.
        newSeries.setGraph(this);
        redrawGraph();
    }

    public int getCurrentXValue() {
        return currentXValue;
    }

    public int[] getValidXValueRange() {
        int[] range = new int[]{Integer.MIN_VALUE, Integer.MAX_VALUE};
        try {
            // Labels are raw x times xScale, so dividing by xScale and rounding recovers raw x.
            // Example: xScale 0.5 and labels "0.0" to "10.0" give {0, 20}.
            range[0] = (int) Math.round(Double.parseDouble(xLabels.get(0)) / xScale);
            range[1] = (int) Math.round(Double.parseDouble(xLabels.get(xLabels.size() - 1)) / xScale);
        } catch(Exception e) {
            // Fall back to the full range.
            range[0] = Integer.MIN_VALUE;
            range[1] = Integer.MAX_VALUE;
        }

        return range;
    }

    private void parseFConfig(byte[] fConfig) {
        autoScrollX = ((fConfig[FLAGS_INDEX] & AUTO_SCROLL_X_BIT_MASK) != 0);
        autoScrollY = ((fConfig[FLAGS_INDEX] & AUTO_SCROLL_Y_BIT_MASK) != 0);
        showLegend = ((fConfig[FLAGS_INDEX] & SHOW_LEGEND_BIT_MASK) != 0);
        showXGrid = ((fConfig[FLAGS_INDEX] & SHOW_X_GRID_BIT_MASK) != 0);
        showYGrid = ((fConfig[FLAGS_INDEX] & SHOW_Y_GRID_BIT_MASK) != 0);
        // Example: decimals byte 0x21 gives 1 x decimal and 2 y decimals.
        double xDecimals = fConfig[DECIMALS_INDEX] & X_DECIMAL_BITMASK,
                yDecimals = (fConfig[DECIMALS_INDEX] & Y_DECIMAL_BITMASK) >> Y_DECIMAL_OFFSET;
        // Get the x and y scales.
        double xScaleValue = Utils.Make16(fConfig, X_SCALE_INDEX),
                yScaleValue = Utils.Make16(fConfig, Y_SCALE_INDEX);
        // Set the scale.
        if(xDecimals > 0) {
            // Scale is divided by ten to the decimal count, e.g. raw scale 250 with 2 decimals
            // gives 2.5.
            xScaleValue /= Math.pow(10, xDecimals);
        }
        xScale = xScaleValue;
        if(yDecimals > 0) {
            // Example: raw y scale 5000 with 3 decimals gives 5.0.
            yScaleValue /= Math.pow(10, yDecimals);
        }
        yScale = yScaleValue;
        // Height is in rows: the chart's minimum height is graphHeight * 32 dp, so 4 rows at
        // density 2 give 256 px.
        graphHeight = fConfig[HEIGHT_INDEX];
        // Masking reads the byte as unsigned, so the point count ranges from 0 to 255.
        numPoints = fConfig[NUM_INDEX] & 0xFF;
    }

    /**
     * Redraw the graph completely.
     */
    public void redrawGraph() {
        // Every call rebuilds the whole child hierarchy, so views from the previous redraw are
        // discarded, not reused.
        removeAllViews();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Set basic properties.

        XAxis xAxis = graph.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(showXGrid);

        // Set up the legend.
        Legend legend = graph.getLegend();
        legend.setEnabled(showLegend);
        legend.setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);

        graph.setDescription("");
        graph.disableScroll();
        // The chart's minimum width is the view width less 32 dp, which leaves room at the left
        // for the rotated y axis label.
        graph.setMinimumWidth(getWidth() + (int) (getResources().getDisplayMetrics().density * Y_AXIS_LABEL_MARGIN));
        graph.setMinimumHeight((int) (graphHeight * DEFAULT_HEIGHT * getResources().getDisplayMetrics().density));
        graph.setId(GRAPH_ID);

        RelativeLayout layout = new RelativeLayout(context, attrs);
        layout.setMinimumWidth(getWidth());
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        ), graphParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        ), xAxisParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        ), yAxisParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Each view is placed relative to the others by view id: the chart below TITLE_ID, and the
        // x label below GRAPH_ID.
        graphParams.addRule(RelativeLayout.BELOW, TITLE_ID);
        graphParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        xAxisParams.addRule(RelativeLayout.BELOW, GRAPH_ID);
        xAxisParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        yAxisParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        yAxisParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        // The title, graph, x and y axis labels.
        if(graphName != null && !graphName.isEmpty()) {
            layout.addView(drawTitle(), titleParams);
        }
        layout.addView(graph, graphParams);
        if(xAxisName != null && !xAxisName.isEmpty()) {
            layout.addView(drawXAxisLabel(), xAxisParams);
        }
        if(yAxisName != null && !yAxisName.isEmpty()) {
            // Shift the rotated label so it sits against the left edge.
            TextView yAxisLabelView = drawYAxisLabel();
            yAxisLabelView.measure(0, 0);
            // Rotation turns the label about its centre, so its drawn width is its measured
            // height. Example: measured 120 by 20 gives a left margin of -60 + 10 = -50.
            yAxisParams.leftMargin = (yAxisLabelView.getMeasuredWidth() * -1 / 2)
                    + (yAxisLabelView.getMeasuredHeight() / 2);
            layout.addView(yAxisLabelView, yAxisParams);
        }
        addView(layout);
    }

    private TextView drawTitle() {
        TextView textView = new TextView(context, attrs);
        textView.setGravity(Gravity.CENTER);
        textView.setId(TITLE_ID);
        textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        textView.setTextSize(TITLE_FONT_SIZE);
        textView.setText(graphName);
        return textView;
    }

    private TextView drawXAxisLabel() {
        TextView textView = new TextView(context, attrs);
        textView.setGravity(Gravity.CENTER);
        textView.setId(X_AXIS_ID);
        textView.setTextSize(AXIS_LABELS_FONT_SIZE);
        textView.setText(xAxisName);
        return textView;
    }

    private TextView drawYAxisLabel() {
        TextView textView = new TextView(context, attrs);
        textView.setGravity(Gravity.CENTER);
        textView.setGravity(Gravity.TOP);
        textView.setId(Y_AXIS_ID);
        textView.setTextSize(AXIS_LABELS_FONT_SIZE);
        textView.setSingleLine();
        // 270 degrees makes the text read from bottom to top.
        textView.setRotation(Y_AXIS_ROTATION_ANGLE);
        textView.setPadding(0, 0, 0, 0);
        textView.setText(yAxisName);
        return textView;
    }

    /**
     * Refresh the contents of the graph.
     */
    public abstract void refreshGraph();

    /**
     * Calculate the X values and store them in the graph.
     */
    protected void calcXVals() {
        ArrayList<Integer> xVals = new ArrayList<Integer>();
        for(GraphSeries series : this.series) {
            int dataIdx = 0;
            for(GraphSeries.GraphPoint point : series.getValues()) {
                // With auto scroll, only the last numPoints points of each series count; without
                // it, only points with x between xMin and xMax count.
                if((autoScrollX && series.getValues().size() - dataIdx <= numPoints) ||
                        (!autoScrollX && point.getX() <= xMax && point.getX() >= xMin)) {
                    xVals.add(point.getX());
                }

                dataIdx++;
            }
        }

        // min and max are taken before xMin and xMax are appended below. The appended bounds
        // therefore change only the gcd, never the label range, unless no points qualified.
        int min = xVals.isEmpty() ? xMin : Collections.min(xVals);
        int max = xVals.isEmpty() ? xMax : Collections.max(xVals);
        if(!autoScrollX || xVals.isEmpty() || min == max) {
            // Add the min and max in case there aren't enough values in the series.
            xVals.add(xMin);
            xVals.add(xMax);
        }

        // Use the greatest common divisor as the increment along the x-axis.
        int increment = Utils.gcd(xVals);
        // A non-positive gcd would stall the label loop below, so the step is forced to 1.
        if(increment <= 0) {
            increment = 1;
        }
        // Add the necessary X values starting from min to max.
        graph.getData().getXVals().clear();
        ArrayList<String> labels = new ArrayList<String>();

        // Example: points at x 2, 4 and 6 with xMin 2, xMax 10 and xScale 0.5 give step 2 and
        // labels "1.0", "2.0" and "3.0".
        for(int idx = min; idx <= max; idx += increment) {
            String label = "" + (idx * xScale);
            labels.add(label);
            graph.getData().addXValue(label);
        }
        // With 3 labels and xTicks 2, every other label is skipped; if xTicks is 0, every label is
        // drawn.
        int skipValues = (xTicks > 0) ? labels.size() / xTicks : 0;
        graph.getXAxis().setLabelsToSkip(skipValues);
        xLabels = labels;
    }

    public void setViewIndex(int newIndex) {
        viewIndex = newIndex;
    }

    public void setFVAL(int newValue) {
        // Only the x value is stored; series read it in setFVAL when they have no positive
        // increment or no points yet.
        currentXValue = newValue;
    }

    public void setFEXTENDED(byte[] newValue) {
        // A payload shorter than the six 16-bit fields leaves every setting unchanged and skips
        // the redraw.
        if(newValue == null || newValue.length < LABELS_INDEX) {
            return;
        }
        xMin = Utils.Make16(newValue, XMIN_INDEX);
        xMax = Utils.Make16(newValue, XMAX_INDEX);
        xTicks = Utils.Make16(newValue, XTICKS_INDEX);
        yMin = Utils.Make16(newValue, YMIN_INDEX);
        yMax = Utils.Make16(newValue, YMAX_INDEX);
        yTicks = Utils.Make16(newValue, YTICKS_INDEX);
        // Strings after offset 12 supply the axis names: the first names the x axis and the second
        // the y axis. An absent string keeps the earlier name.
        String[] strings = Utils.makeStrings(Arrays.copyOfRange(newValue, LABELS_INDEX, newValue.length));
        if(strings.length >= 1) {
            xAxisName = strings[0];
        }
        if(strings.length >= 2) {
            yAxisName = strings[1];
        }

        // Example: xMin 50 with xMax 20 becomes the range 0..20. Only xMin is adjusted, so a
        // negative xMax still leaves xMin above it.
        if(xMin > xMax) {
            xMin = 0;
        }

        redrawGraph();
    }

    private static int parseGraphType(byte flags) {
        // Example: flags 0x40 gives (0x40 & 0xE0) >> 5 = 2, which graphViewFactory maps to null.
        return (flags & GRAPH_TYPE_BITMASK) >> TYPE_OFFSET;
    }
}
