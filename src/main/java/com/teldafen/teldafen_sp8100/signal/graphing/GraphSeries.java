/*
 * Holds one plotted series: its line type, color and x increment, read from a config byte array,
 * plus its name and an ordered list of points. setGraph links the series to its GraphViewBase;
 * until then setFVAL ignores values. Each accepted value becomes a point whose x comes from the
 * graph's current x or from the previous x plus the increment. The graph is then refreshed and
 * points outside the graph's valid x range are pruned. setFEXTENDED sets the name and triggers a
 * full redraw.
 */
package com.teldafen.teldafen_sp8100.signal.graphing;

import com.teldafen.teldafen_sp8100.misc.Utils;
import com.teldafen.teldafen_sp8100.signal.SignalViewInterface;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class represents a data series in a graph. Used to store
 * points on a graph.
 */
public class GraphSeries implements SignalViewInterface {
    /**
     * Only the low four bits of the flags byte select the line type.
     */
    public static final byte LINE_TYPE_BIT_MASK = 0xF;
    public static final int FLAGS_INDEX = 0, COLOR_INDEX = 1, INCREMENT_INDEX = 4;
    public static final int MIN_INDEX = 0, MAX_INDEX = 1;

    /**
     * Supported line types.
     */
    public static enum LineType {
        SOLID(0),
        DASHED(1),
        SOLID_SQUARE(2),
        SOLID_CIRCLE(3),
        SOLID_TRIANGLE(4),
        SOLID_DIAMOND(5),
        SOLID_HOURGLASS(6),
        DASHED_SQUARE(7),
        DASHED_CIRCLE(8),
        DASHED_TRIANGLE(9),
        DASHED_DIAMOND(10),
        DASHED_HOURGLASS(11);

        private int rawValue;

        LineType(int rawValue) {
            this.rawValue = rawValue;
        }

        /**
         * Values 12 to 15, which the four-bit mask can still produce, fall back to SOLID, as 0
         * does.
         */
        protected static LineType fromRawValue(int rawValue) {
            LineType result = SOLID;
            switch(rawValue) {
                case 1:
                    result = DASHED; break;
                case 2:
                    result = SOLID_SQUARE; break;
                case 3:
                    result = SOLID_CIRCLE; break;
                case 4:
                    result = SOLID_TRIANGLE; break;
                case 5:
                    result = SOLID_DIAMOND; break;
                case 6:
                    result = SOLID_HOURGLASS; break;
                case 7:
                    result = DASHED_SQUARE; break;
                case 8:
                    result = DASHED_CIRCLE; break;
                case 9:
                    result = DASHED_TRIANGLE; break;
                case 10:
                    result = DASHED_DIAMOND; break;
                case 11:
                    result = DASHED_HOURGLASS; break;
            }

            return result;
        }
    }

    /**
     * Represents a single point on the graph.
     */
    protected class GraphPoint {
        private int x, y;

        /**
         * Constructor
         * @param x The x value.
         * @param y The y value.
         */
        protected GraphPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }

        protected int getX() {
            return x;
        }

        protected int getY() {
            return y;
        }

        protected void setX(int newX) {
            x = newX;
        }

        public void setY(int newY) {
            y = newY;
        }
    }

    private int color;

    private String name;
    private int increment;
    /**
     * Always an ArrayList, created in the constructor; the casts in pruneValues, setFVAL and
     * BarGraphView.refreshGraph depend on that.
     */
    private Collection<GraphPoint> values;
    private LineType lineType;

    /**
     * Constructor.
     * @param fConfig The FCONFIG.
     */
    public GraphSeries(byte[] fConfig) {
        values = new ArrayList<GraphPoint>();
        parseFConfig(fConfig);
    }

    public int getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public LineType getLineType() {
        return lineType;
    }

    public Collection<GraphPoint> getValues() {
        return values;
    }

    /**
     * Set by GraphViewBase.addSeries; while it is null, setFVAL discards incoming values.
     */
    private GraphViewBase graph;
    public void setGraph(GraphViewBase newGraph) {
        graph = newGraph;
    }

    /**
     * Remove all points that are not in the current valid X range.
     */
    private void pruneValues() {
        ArrayList<GraphPoint> pointList = (ArrayList<GraphPoint>) values;
        // The range comes from the owning graph: {0, 1} for BarGraphView, or the base class's
        // label-derived range otherwise.
        int[] range = graph.getValidXValueRange();
        for(int idx = 0; idx < values.size(); idx++) {
            int x = pointList.get(idx).getX();

            if(x < range[MIN_INDEX] || x > range[MAX_INDEX]) {
                pointList.remove(idx);
                // Removing shifts the next point into this slot, so the index steps back to
                // examine it.
                idx--;
            }
        }
    }

    private int fieldIndex;

    /**
     * Parse the FConfig packet.
     * @param fConfig The FConfig packet.
     */
    private void parseFConfig(byte[] fConfig) {
        lineType = LineType.fromRawValue(fConfig[FLAGS_INDEX] & LINE_TYPE_BIT_MASK);
        color = Utils.bytesToColor(fConfig, COLOR_INDEX);
        // Calculate the increment.
        increment = Utils.Make16(fConfig, INCREMENT_INDEX);
    }

    public void setViewIndex(int newIndex) {
        fieldIndex = newIndex;
    }

    public void setFVAL(int newValue) {
        if(graph != null) {
            // -1 stands in for "no previous point", so with an empty list any x of -1 or more is
            // accepted.
            int lastXValue = -1;
            if(values.size() > 0) {
                lastXValue = ((ArrayList<GraphPoint>) values).get(values.size() - 1).getX();
            }

            int x;
            // Without a positive increment, or for the first point, x is the graph's current x as
            // stored by GraphViewBase.setFVAL.
            if((increment <= 0) || (values.size() <= 0)) {
                x = graph.getCurrentXValue();
            } else {
                // Increment by series increment.
                x = ((ArrayList<GraphPoint>) values).get(values.size() - 1).getX() + increment;
            }

            // Make sure the X values are moving up.
            if(x >= lastXValue) {
                // Points must not move back along x. Example: increment 2 and last x 4 give x 6.
                // With increment 0, a current x below the last point's x drops the value.
                GraphPoint point = new GraphPoint(x, newValue);
                // If X value is the same, just update the Y.
                if (x == lastXValue && values.size() > 0) {
                    // A point with the same x replaces the previous last point instead of adding a
                    // second one.
                    values.remove(((ArrayList<GraphPoint>) values).get(values.size() - 1));
                }
                values.add(point);
                // Update the graph.
                graph.refreshGraph();
                // Pruning runs after the refresh; in a bar graph the refresh has already moved the
                // point to x 0, which lies inside {0, 1}.
                pruneValues();
            }
        }
    }

    public void setFEXTENDED(byte[] newValue) {
        name = Utils.bytesToString(newValue);

        if(graph != null) {
            // A full redraw lets the new name reach the x labels, dataset labels and legend.
            graph.redrawGraph();
        }
    }

    public void remove() {

    }
}
