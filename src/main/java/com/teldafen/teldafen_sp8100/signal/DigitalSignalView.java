/*
 * Shows a row of numbered LEDs that cannot be clicked, one per bit; the count is taken from
 * valueType[1]. setFVAL tests each bit of the incoming value and shows green for a set bit and red
 * for a clear one. The constructor ends with setFVAL(0), so every LED starts red. setViewIndex
 * only stores the index, and extended data is ignored.
 */
package com.teldafen.teldafen_sp8100.signal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teldafen.teldafen_sp8100.R;
import com.teldafen.teldafen_sp8100.misc.Utils;

import java.util.ArrayList;

public class DigitalSignalView extends RowLayoutDeluxe implements SignalViewInterface {
    private int viewIndex;
    /**
     * Radio buttons displaying the state of each digital signal bit
     */
    private ArrayList<RadioButton> dvs;

    // Non-clickable LEDs that only display the current states
    Bitmap original_g = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.led_round_green);
    /**
     * These drawables are built for each instance. All of this row's radio buttons share the same
     * g_led and r_led objects.
     */
    Drawable g_led = new BitmapDrawable(getContext().getResources(), original_g);

    Bitmap original_r = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.led_round_red);
    Drawable r_led = new BitmapDrawable(getContext().getResources(), original_r);

    LinearLayout ledRow;

    public DigitalSignalView(Context context, AttributeSet attrs, String title, byte valueType[]) {
        super(context, attrs, title);

        // valueType[1] is a signed byte, so a count above 127 reads as negative and the loop then
        // builds an empty row.
        int numBits = valueType[1];

        ledRow = new LinearLayout(context, attrs);
        ledRow.setOrientation(LinearLayout.HORIZONTAL);
        ledRow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        dvs = new ArrayList<RadioButton>();
        for (int i = 0; i < numBits; i++) {
            TextView dAddrTv = new TextView(context);
            dAddrTv.setText(Integer.toString(i) + ":");
            // The label and the radio button for bit i both get id i.
            dAddrTv.setId(i);
            // Only labels after the first get the column padding as a left margin, so the row
            // starts flush.
            if (i != 0) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = currStyle.paddingColumn;
                dAddrTv.setLayoutParams(layoutParams);
            }
            applyRightTextStyle(dAddrTv, currStyle);
            ledRow.addView(dAddrTv);

            RadioButton radBtn = new RadioButton(context);
            radBtn.setButtonDrawable(g_led);
            // The button is not clickable, so the user cannot toggle a bit; only setFVAL changes
            // its state.
            radBtn.setClickable(false);
            ledRow.addView(radBtn);
            radBtn.setId(i);
            dvs.add(radBtn);
        }

        super.setRightView(ledRow);

        setFVAL(0);
    }

    @Override
    public void setViewIndex(int i) {
        viewIndex = i;
    }

    @Override
    public void setFVAL(int i) {
        for (int k = 0; k < dvs.size(); k++) {
            // Utils.bitTest(i, k) sets LED k's checked state, and that checked state then picks
            // the green or red drawable.
            dvs.get(k).setChecked(Utils.bitTest(i, k));
            if (dvs.get(k).isChecked()) {
                dvs.get(k).setButtonDrawable(g_led);
            } else {
                dvs.get(k).setButtonDrawable(r_led);
            }
        }
    }

    @Override
    public void setFEXTENDED(byte[] data) {

    }

    @Override
    public void remove() {
        // remove() has to be the last call, because setFVAL reads dvs and ledRow is cleared here.
        dvs = null;
        ledRow.removeAllViews();
        ledRow = null;
        super.remove();
    }
}
