/*
 * Drives analog rows through a standIn device set up from a field script, in which the first,
 * string field gives the title and each analog line makes one row. The tests read what the rows
 * show, then change them the way a user would and wait until standIn holds the new value. A second
 * test checks that a value arriving from the device is not echoed back.
 */
package com.teldafen.teldafen_sp8100.signal;

import static com.teldafen.teldafen_sp8100.Rows.await;
import static com.teldafen.teldafen_sp8100.Rows.find;
import static com.teldafen.teldafen_sp8100.Rows.row;
import static com.teldafen.teldafen_sp8100.Rows.texts;
import static com.teldafen.teldafen_sp8100.Rows.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.teldafen.teldafen_sp8100.AppHarness;
import com.teldafen.teldafen_sp8100.Rows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalogFieldTest {
    /**
     * The harness of the running app and its standIn; tearDown stops whichever harness the test
     * left here, including one that replaced it.
     */
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.withStandIn("config rate=200\n"
                + "field string 00 00 00 00 00 00 00 00 0 \"\" \"Analog\\0\"\n"
                + "field analog 03 02 E8 03 E8 03 00 00 235 \"Temperature\"\n"
                + "field analog 02 00 00 00 64 00 00 00 40 \"Level\"\n"
                + "field analog 05 00 00 00 03 00 00 00 1 \"Mode\" \"Off\\tLow\\tHigh\\0\"\n"
                + "field analog 04 00 00 00 64 00 00 00 65 \"Pressure\"\n"
                + "field analog 00 00 00 00 64 00 00 00 30 \"Flow\"\n");
    }

    @After
    public void tearDown() throws Exception {
        // h stays null if setUp threw, so this check keeps teardown from hiding that first
        // failure.
        if (h != null)
            h.stop();
    }

    private static View right(int field) {
        // Rows are looked up by field number, and the right-hand view holds the row's control.
        return ((RowLayoutDeluxe) row(field)).getRightView();
    }

    @Test
    public void formsShowScaledValuesAndSendNewOnes() {
        h.startAndConnect();
        EditText temperature = find(right(1), EditText.class);
        // The raw field value 235 shows as 23.5 with this field's scaling.
        assertEquals("23.5", temperature.getText().toString());
        SeekBar level = find(right(2), SeekBar.class);
        assertEquals("40", texts(right(2)));
        assertEquals(40, level.getProgress());
        Spinner mode = find(right(3), Spinner.class);
        assertEquals("Low", mode.getSelectedItem());
        assertEquals("Pressure|65", texts(right(4)));
        SeekBar flow = find(right(5), SeekBar.class);
        assertEquals(30, flow.getProgress());
        // The Flow row's slider takes no input.
        assertFalse(flow.isEnabled());

        temperature.setText("24.7");
        temperature.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After the IME action, 24.7 goes back as raw 247, the reverse of the scaling shown above.
        await("typed value sent", () -> h.standIn.getValue(1) == 247);
        assertEquals("24.7", temperature.getText().toString());

        // A tap three quarters along the slider.
        await("slider laid out", () -> level.getWidth() > 0);
        // x lies three quarters of the way across the track between the paddings, so the 0..100
        // slider's progress should land within one of 75.
        float x = level.getPaddingLeft() + (level.getWidth() - level.getPaddingLeft() - level.getPaddingRight()) * 0.75f;
        touch(level, MotionEvent.ACTION_DOWN, x, level.getHeight() / 2f);
        touch(level, MotionEvent.ACTION_UP, x, level.getHeight() / 2f);
        assertTrue(Math.abs(level.getProgress() - 75) <= 1);
        // The sent value must equal the slider's progress, whatever rounding gave.
        await("slider value sent", () -> h.standIn.getValue(2) == level.getProgress());

        mode.setSelection(2);
        await("picked item sent", () -> h.standIn.getValue(3) == 2);
    }

    @Test
    public void deviceValueIsNotSentBackFromReadOnlySpinner() throws Exception {
        // The harness from setUp is stopped before a second one, with its own script, takes its
        // place.
        h.stop();
        h = AppHarness.withStandIn("config auth=1 rate=200\n"
                + "field string 00 00 00 00 00 00 00 00 0 \"\" \"Analog\\0\"\n"
                + "field analog 05 00 00 00 03 00 00 00 1 \"Mode\" \"Off\\tLow\\tHigh\\0\"\n");
        h.startAndConnect();
        Spinner mode = find(right(1), Spinner.class);
        await("shown", () -> "Low".equals(mode.getSelectedItem()));
        // 3 (the max) shows as the last of the three items, 2, which must not be written back.
        h.standIn.setValue(1, 3);
        await("changed", () -> "High".equals(mode.getSelectedItem()));
        // Idling for a second gives any write-back time to reach standIn before the value is
        // checked.
        AppHarness.idleFor(1000);
        assertEquals(3, h.standIn.getValue(1));
    }
}
