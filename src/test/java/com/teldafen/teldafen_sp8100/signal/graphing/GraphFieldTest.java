/*
 * Checks graph rows that series fields of a standIn device feed: a line and a bar graph with one
 * series each, a line graph over a fixed X range, and two scrolling line graphs. Each series row
 * takes its values from its own field. The tests read the last chart entry, the points the series
 * keeps and the line graph's X labels to see the values arrive.
 */
package com.teldafen.teldafen_sp8100.signal.graphing;

import static com.teldafen.teldafen_sp8100.Rows.await;
import static com.teldafen.teldafen_sp8100.Rows.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.teldafen.teldafen_sp8100.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GraphFieldTest {
    /**
     * The running harness; each test makes its own and tearDown stops it.
     */
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        // Each test builds its own harness, so setUp only resets the app.
        AppHarness.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        // h is null when a test failed before making its harness.
        if (h != null)
            h.stop();
    }

    /**
     * Reads the newest entry of the chart's first data set, the one the series under test feeds.
     */
    private static Entry last(GraphViewBase graph) {
        IDataSet<?> set = graph.graph.getData().getDataSetByIndex(0);
        return set.getEntryForIndex(set.getEntryCount() - 1);
    }

    @Test
    public void seriesTakeTheirPointsFromTheDevice() throws Exception {
        // The line graph keeps up to 127 points, with a Y scale of 100 at 2 decimals (1.00).
        h = AppHarness.withStandIn("config rate=300\n"
                + "field string 00 00 00 00 00 00 00 00 0 \"\" \"Graphs\\0\"\n"
                + "field graph 3D 20 01 00 64 00 06 7F 0 \"History\" 0000 1400 0500 0000 6400 0500 \"Time\\tLevel\\0\"\n"
                + "field series 03 CC 66 33 01 00 00 00 40 \"\" \"Level\\0\"\n"
                + "field graph 14 00 01 00 01 00 05 01 0 \"Tanks\" 0000 0100 0100 0000 6400 0500 \"Tank\\tPercent\\0\"\n"
                + "field series 00 33 99 FF 00 00 00 00 70 \"\" \"Tank A\\0\"\n");
        h.startAndConnect();
        LineGraphView line = row(1);
        GraphSeries level = row(2);
        BarGraphView bars = row(3);
        // At least two points must be kept, with the last showing the field's 40.
        await("line points", () -> level.getValues().size() >= 2 && last(line).getVal() == 40f);
        await("bar", () -> last(bars).getVal() == 70f);

        h.standIn.setValue(2, 55);
        h.standIn.setValue(4, 30);
        await("new line point", () -> last(line).getVal() == 55f);
        ArrayList<GraphSeries.GraphPoint> points = (ArrayList<GraphSeries.GraphPoint>) level.getValues();
        // Each kept point is one chart entry.
        assertEquals(points.size(), line.graph.getData().getDataSetByIndex(0).getEntryCount());
        GraphSeries.GraphPoint point = points.get(points.size() - 1);
        // The X label under the newest entry parses back to that point's X.
        assertEquals(point.getX(), Double.parseDouble(line.xLabels.get(last(line).getXIndex())), 0);
        // X grows by exactly one per point, so the last X is the first plus the count less one.
        assertEquals(points.get(0).getX() + points.size() - 1, point.getX());
        await("bar follows", () -> last(bars).getVal() == 30f);
    }

    @Test
    public void fixedRangeLineGraphOutlivesDeviceXOutsideTheRange() throws Exception {
        // X 0..20 without auto-scroll; the series takes its X from the graph's value, 30 at first.
        h = AppHarness.withStandIn("config rate=200\n"
                + "field string 00 00 00 00 00 00 00 00 0 \"\" \"Graphs\\0\"\n"
                + "field graph 3C 00 01 00 01 00 06 7F 30 \"Fixed\" 0000 1400 0500 0000 6400 0500 \"Time\\tLevel\\0\"\n"
                + "field series 03 CC 66 33 00 00 00 00 40 \"\" \"Level\\0\"\n");
        h.startAndConnect();
        LineGraphView line = row(1);
        GraphSeries level = row(2);
        AppHarness.idleFor(1000);
        // The X labels run from the start of the fixed range to its end.
        assertEquals("0.0", line.xLabels.get(0));
        assertEquals("20.0", line.xLabels.get(line.xLabels.size() - 1));
        // With the graph's value at 30, outside the 0..20 range, no point is kept, and the graph
        // carries on rather than failing.
        assertTrue(level.getValues().isEmpty());

        // Moving the graph's value to 10, inside the range, lets the next sample through, and
        // exactly one point is kept.
        h.standIn.setValue(1, 10);
        h.standIn.setValue(2, 55);
        await("point in range", () -> level.getValues().size() == 1 && last(line).getVal() == 55f);
    }

    @Test
    public void scrollingLineGraphsKeepTakingPoints() throws Exception {
        // "Half" has an X scale of 5 at 1 decimal (0.5); "None" scrolls X and Y with 0 points in
        // view, so no point is shown.
        h = AppHarness.withStandIn("config rate=200\n"
                + "field string 00 00 00 00 00 00 00 00 0 \"\" \"Graphs\\0\"\n"
                + "field graph 21 01 05 00 01 00 06 14 0 \"Half\" 0000 1400 0500 0000 6400 0500 \"Time\\tLevel\\0\"\n"
                + "field series 03 CC 66 33 01 00 00 00 40 \"\" \"Level\\0\"\n"
                + "field graph 23 00 01 00 01 00 06 00 0 \"None\" 0000 1400 0500 0000 6400 0500 \"Time\\tLevel\\0\"\n"
                + "field series 03 CC 66 33 01 00 00 00 40 \"\" \"Level\\0\"\n");
        h.startAndConnect();
        GraphSeries half = row(2), none = row(4);
        // Only the kept values are checked: with no points in view, the None series still records
        // them.
        await("points kept", () -> half.getValues().size() >= 3 && none.getValues().size() >= 3);
    }
}
