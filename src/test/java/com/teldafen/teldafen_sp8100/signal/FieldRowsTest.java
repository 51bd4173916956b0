/*
 * Checks each kind of row built from a standIn device's field script: string, button, digital,
 * style and spacer, invalid, colour picker and joystick rows. Every test starts the app through
 * start, which puts a title string field ahead of the given rows so that row numbers match field
 * numbers from 1. The tests then inspect the views and, for input, wait until standIn holds the
 * sent value. Values set on standIn are expected to reach the views without further calls.
 */
package com.teldafen.teldafen_sp8100.signal;

import static com.teldafen.teldafen_sp8100.Rows.await;
import static com.teldafen.teldafen_sp8100.Rows.find;
import static com.teldafen.teldafen_sp8100.Rows.row;
import static com.teldafen.teldafen_sp8100.Rows.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldafen.teldafen_sp8100.AppHarness;
import com.teldafen.teldafen_sp8100.Rows;
import com.teldafen.teldafen_sp8100.R;
import com.teldafen.teldafen_sp8100.misc.UIController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FieldRowsTest {
    /**
     * The running harness, made by start; tearDown stops it.
     */
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        // Each test makes its own harness in start, so setUp only resets the app.
        AppHarness.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        // h is null when a test failed before calling start.
        if (h != null)
            h.stop();
    }

    /** The running screen of a stand-in with the app title and the given rows. */
    private void start(String rows) throws Exception {
        h = AppHarness.withStandIn("config rate=200\n"
                + "field string 00 00 00 00 00 00 00 00 0 \"\" \"Panel\\0\"\n" + rows);
        h.startAndConnect();
    }

    private static byte[] bytes(String s) {
        // ISO-8859-1 maps each char to one byte, so the text goes to standIn as written,
        // terminator included.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void stringRowsShowSendAndRefetchText() throws Exception {
        start("field string 01 00 80 00 02 00 00 00 0 \"Status\" \"Ready\\0\"\n"
                + "field string 02 00 00 00 00 00 00 00 0 \"Name\" \"Tank 1\\0\"\n");
        TextView status = (TextView) ((StringSignalView) row(1)).getRightView();
        // The Status row gets a plain text view and takes no typing, unlike the Name row below.
        assertFalse(status instanceof EditText);
        assertEquals("Ready", status.getText().toString());
        assertEquals(0xFF008000, status.getCurrentTextColor());

        EditText name = (EditText) ((StringSignalView) row(2)).getRightView();
        assertEquals("Tank 1", name.getText().toString());
        name.setText("Tank 2");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // standIn holds the text with its NUL terminator, so the comparison includes the \0.
        await("text sent", () -> new String(h.standIn.getExtended(2), StandardCharsets.ISO_8859_1).equals("Tank 2\0"));

        h.standIn.setExtended(1, bytes("Alarm\0"));
        h.standIn.setValue(1, 1);
        // Only the value changes after the new text is stored, yet the row must come to show
        // Alarm, so a value change makes the app fetch the text again.
        await("text asked for again", () -> status.getText().toString().equals("Alarm"));
    }

    @Test
    public void buttonsSendPressesAndFollowTheValue() throws Exception {
        start("field button 01 02 21 00 00 00 00 00 0x0101 \"Pumps\" \"Pump off\\tPump on\\tFan off\\tFan on\\0\"\n"
                + "field button 01 41 00 00 00 00 00 00 0 \"Horn\" \"Horn\\0\"\n");
        ViewGroup pumps = (ViewGroup) ((ButtonSignalView) row(1)).getRightView();
        ButtonDeluxe pump = (ButtonDeluxe) pumps.getChildAt(0), fan = (ButtonDeluxe) pumps.getChildAt(1);
        // With value 0x0101 the pump button shows its on label and a green LED, the fan its off
        // label and a red LED.
        assertEquals("Pump on|Fan off", pump.getText() + "|" + fan.getText());
        assertEquals(R.drawable.led_hori_green, ledOf(pump));
        assertEquals(R.drawable.led_hori_red, ledOf(fan));

        // A two-state button toggles its bit on release.
        touch(fan, MotionEvent.ACTION_DOWN, 1, 1);
        touch(fan, MotionEvent.ACTION_UP, 1, 1);
        // Release flips bit 1, taking 0x0101 to 0x0103, and the label then follows the device
        // value.
        await("toggled", () -> h.standIn.getValue(1) == 0x0103);
        await("label follows", () -> fan.getText().toString().equals("Fan on"));
        // 0x0303 sets both fan bits, 1 and 9, and the fan's LED must then turn green.
        h.standIn.setValue(1, 0x0303);
        await("LED follows", () -> ledOf(fan) == R.drawable.led_hori_green);

        // A one-state button is set while pressed and cleared on release.
        ButtonDeluxe horn = (ButtonDeluxe) ((ViewGroup) ((ButtonSignalView) row(2)).getRightView()).getChildAt(0);
        touch(horn, MotionEvent.ACTION_DOWN, 1, 1);
        await("pressed", () -> h.standIn.getValue(2) == 1);
        touch(horn, MotionEvent.ACTION_UP, 1, 1);
        await("released", () -> h.standIn.getValue(2) == 0);
    }

    @Test
    public void buttonRowWithNoButtonsLoads() throws Exception {
        start("field button 01 00 00 00 00 00 00 00 0 \"None\" \"\\0\"\n"
                + "field string 02 00 00 00 00 00 00 00 0 \"After\" \"y\\0\"\n");
        assertEquals(0, ((ViewGroup) ((ButtonSignalView) row(1)).getRightView()).getChildCount());
        // Waiting on the following row's text shows that an empty button row does not hold up the
        // rows loaded after it.
        await("next row loaded", () -> Rows.texts(((StringSignalView) row(2)).getRightView()).equals("y"));
    }

    private static int ledOf(ButtonDeluxe b) {
        // Index 1 of the compound drawables is the top one, and Robolectric's shadow tells which
        // drawable resource made it.
        return org.robolectric.Shadows.shadowOf(b.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void digitalRowHasOneLedPerBit() throws Exception {
        start("field digital 00 08 00 00 00 00 00 00 0xA5 \"Inputs\"\n");
        DigitalSignalView inputs = row(1);
        // 0xA5 is 1010 0101, so bits 0, 2, 5 and 7 show the green drawable.
        assertLeds(inputs, 0xA5);
        h.standIn.setValue(1, 0x5A);
        // Bit 1 sits at child 3; 0x5A sets it where 0xA5 did not, so its check shows the new value
        // arrived.
        await("LEDs follow", () -> ((RadioButton) inputs.ledRow.getChildAt(3)).isChecked());
        assertLeds(inputs, 0x5A);
    }

    private static void assertLeds(DigitalSignalView row, int value) {
        // Sixteen children for eight bits, with the LED for bit k at the odd index 2k+1.
        assertEquals(16, row.ledRow.getChildCount());
        for (int k = 0; k < 8; k++) {
            RadioButton led = (RadioButton) row.ledRow.getChildAt(2 * k + 1);
            // assertSame compares identity: a set bit must show the row's own g_led object and a
            // clear bit its r_led.
            assertSame("bit " + k, (value >> k & 1) != 0 ? row.g_led : row.r_led, led.getButtonDrawable());
        }
    }

    @Test
    public void spacerStylesAndBackground() throws Exception {
        start("field string 00 00 00 00 00 00 00 00 0 \"Before\" \"x\\0\"\n"
                + "field style 00 00 00 00 00 00 00 00 0 \"\" 01 01 02 0000FF 04 00FF00 FF0000"
                + " 03 02 08 CC6633 F8F8F8 E0E0E0 02 06 01 00 000000 FFFFFF 808080 FF0000 04 06 01 0000 \"logo.png\\0\"\n"
                + "field string 02 00 00 00 00 00 00 00 0 \"After\" \"y\\0\"\n"
                + "field button 01 01 00 00 00 00 00 00 0 \"Go\" \"Go\\tGone\\0\"\n"
                + "field spacer 05 CC 66 33 04 00 00 00 0 \"\" \"Settings\"\n");
        RowLayoutDeluxe before = row(1), after = row(3);
        // Row 1 comes before the style field and keeps black text on a white background, so the
        // style acts only on the rows after it.
        assertEquals(0xFF000000, ((TextView) before.getChildAt(0)).getCurrentTextColor());
        assertArrayEquals(new int[] {0xFFFFFFFF, 0xFFFFFFFF}, rowColours(before));
        // Row 3, after the style, gets red label text, a two-colour background and green value
        // text, and the button row below it blue text.
        assertEquals(0xFFFF0000, ((TextView) after.getChildAt(0)).getCurrentTextColor());
        assertArrayEquals(new int[] {0xFFF8F8F8, 0xFFE0E0E0}, rowColours(after));
        assertEquals(0xFF00FF00, ((EditText) after.getRightView()).getCurrentTextColor());
        ButtonDeluxe go = (ButtonDeluxe) ((ViewGroup) ((ButtonSignalView) row(4)).getRightView()).getChildAt(0);
        assertEquals(0xFF0000FF, go.getCurrentTextColor());

        SpacerSignalView spacer = row(5);
        assertEquals("Settings", spacer.spacerText.getText().toString());
        // The spacer's text and its bar share one colour, and the bar is 6 pixels high.
        assertEquals(0xFF3366CC, spacer.spacerText.getCurrentTextColor());
        assertEquals(0xFF3366CC, ((ColorDrawable) spacer.space.getBackground()).getColor());
        assertEquals(6, spacer.space.getLayoutParams().height);

        // The rows are shorter than the screen: those after the style keep their own heights.
        await("laid out", () -> before.getHeight() > 0);
        assertTrue(after.getHeight() > 0 && ((View) row(4)).getHeight() > 0);
        // The bar keeps its 6 pixels after layout.
        assertEquals(6, spacer.space.getHeight());

        View scroll = h.running.findViewById(R.id.main_layout_scrollview_parent);
        // The style's image entry ends up as the scroll view's background, built from
        // R.drawable.logo.
        assertEquals(R.drawable.logo, org.robolectric.Shadows.shadowOf(scroll.getBackground()).getCreatedFromResId());
    }

    private static int[] rowColours(RowLayoutDeluxe row) {
        // A row background is a GradientDrawable inside an InsetDrawable, and its two colours are
        // what is compared.
        return ((GradientDrawable) ((InsetDrawable) row.getBackground()).getDrawable()).getColors();
    }

    @Test
    public void unknownFieldAndGraphTypesKeepTheRowsAligned() throws Exception {
        start("field analog 04 00 00 00 64 00 00 00 10 \"First\"\n"
                + "field 13 00 00 00 00 00 00 00 00 55 \"Odd\"\n"
                + "field graph 40 00 01 00 01 00 05 01 0 \"Pie\" 0000 0100 0100 0000 6400 0500 \"x\\ty\\0\"\n"
                + "field analog 04 00 00 00 64 00 00 00 60 \"Sixth\"\n"
                + "field analog 04 00 00 00 64 00 00 00 70 \"Seventh\"\n");
        // The unknown type 13 and this graph line both become InvalidSignalView rows.
        assertTrue(row(2) instanceof InvalidSignalView && row(3) instanceof InvalidSignalView);
        // The R.id.in layout holds only three children, the three analog rows, so the invalid rows
        // are not added to it.
        assertEquals(3, ((ViewGroup) h.running.findViewById(R.id.in)).getChildCount());
        assertEquals("First|10", Rows.texts(((AnalogSignal) row(1)).getRightView()));
        // Rows 4 and 5 must still show their own fields' values, so the invalid rows did not shift
        // the field numbering.
        await("own values", () -> Rows.texts(((AnalogSignal) row(4)).getRightView()).equals("Sixth|60"));
        h.standIn.setValue(5, 75);
        await("own value follows", () -> Rows.texts(((AnalogSignal) row(5)).getRightView()).equals("Seventh|75"));
    }

    @Test
    public void colourPickerShowsPicksAndSendsColours() throws Exception {
        start("field colour 00 00 00 00 00 00 00 00 0x8800 \"Lamp\"\n"
                + "field colour2 00 00 00 00 00 00 00 00 0xFF \"\"\n");
        View swatch = ((ColorPickerView) row(1)).getRightView();
        // The colour field holds the low 16 bits, green and blue, and the colour2 field the red
        // byte: 0x8800 with 0xFF gives 0xFFFF8800.
        assertEquals(0xFFFF8800, ((ColorDrawable) swatch.getBackground()).getColor());

        touch(swatch, MotionEvent.ACTION_DOWN, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ColorPickerDialog);
        // The SeekBars at children 1, 2 and 3 set red, green and blue, and child 4 is clicked to
        // apply the colour.
        ViewGroup box = (ViewGroup) find(dialog.getWindow().getDecorView(), SeekBar.class).getParent();
        ((SeekBar) box.getChildAt(1)).setProgress(0x12);
        ((SeekBar) box.getChildAt(2)).setProgress(0x34);
        ((SeekBar) box.getChildAt(3)).setProgress(0x56);
        box.getChildAt(4).performClick();
        // Red 0x12 goes to field 2, and green and blue together, 0x3456, to field 1.
        await("both fields sent", () -> h.standIn.getValue(1) == 0x3456 && h.standIn.getValue(2) == 0x12);
        await("shown", () -> ((ColorDrawable) swatch.getBackground()).getColor() == 0xFF123456);

        h.standIn.setValue(1, 0x00AA);
        h.standIn.setValue(2, 0x55);
        // 0x00AA from field 1 and 0x55 from field 2 combine to 0x5500AA.
        await("device colour shown", () -> ((ColorDrawable) swatch.getBackground()).getColor() == 0xFF5500AA);

        // A second value for a pending half replaces it.
        UIController ui = UIController.getInstance();
        ui.updateFVal(1, 0x1111);
        ui.updateFVal(1, 0x2233);
        ui.updateFVal(2, 0x44);
        // 0x2233 replaced the pending 0x1111 before field 2 arrived, so 0x44 pairs with 0x2233,
        // and the swatch changes without any wait.
        assertEquals(0xFF442233, ((ColorDrawable) swatch.getBackground()).getColor());
        ui.updateFVal(2, 0x55);
        ui.updateFVal(2, 0x66);
        ui.updateFVal(1, 0x7788);
        // The same holds the other way: 0x66 replaces 0x55 and pairs with the later field 1 value
        // 0x7788.
        assertEquals(0xFF667788, ((ColorDrawable) swatch.getBackground()).getColor());
    }

    @Test
    public void joystickSendsAngleAndStrength() throws Exception {
        start("field joystick 00 00 00 00 00 00 00 00 0 \"Drive\" CC663300 80808000 F0F0F000 03 04 01\n");
        JoystickView stick = (JoystickView) ((JoystickSignalView) row(1)).getRightView();
        // The view is touched only once it is enabled.
        await("set up", stick::isEnabled);
        // Its height is some rows of text, but Robolectric's legacy graphics have no font metrics.
        stick.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
        await("laid out", () -> stick.getWidth() == 300);
        float cx = stick.getWidth() / 2f, cy = stick.getHeight() / 2f;
        // The radius is 0.75 of the smaller half-size; half of it along the diagonal is that
        // distance times sqrt(0.5) on each axis, so with 300 pixels each axis moves about 39.8
        // from the centre.
        float half = Math.min(cx, cy) * 0.75f / 2 * (float) Math.sqrt(0.5);
        // Half way up and to the right: 45 degrees counter-clockwise from the right, strength 50.
        touch(stick, MotionEvent.ACTION_DOWN, cx + half, cy - half);
        // The angle sits in the low 9 bits and the strength above them, so 315 | 50 << 9 is 25915;
        // 315 is 45 degrees up, counted clockwise because screen y grows downwards.
        await("moved", () -> h.standIn.getValue(1) == (315 | 50 << 9));
        touch(stick, MotionEvent.ACTION_UP, cx + half, cy - half);
        // Lifting the finger sends 0, with angle and strength both zero.
        await("re-centred", () -> h.standIn.getValue(1) == 0);
    }
}
