/*
 * Analog signal shown as a horizontal seek bar with the formatted value to its right. The bar
 * works in percent: device values arrive through setValue as a percent and a string, and user
 * drags are sent back through sendPercent.
 */
package com.teldafen.teldafen_sp8100.signal.analog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldafen.teldafen_sp8100.misc.AuthController;
import com.teldafen.teldafen_sp8100.signal.RowLayoutDeluxe;

/**
 * Handles "scrollbar style" analog signals
 */

public class AnalogViewSlider extends AnalogViewBase {
    private TextView valString;
    private SeekBar valSeekBar;

    public AnalogViewSlider(Context context, AttributeSet attrs, byte[] preamble, boolean readOnly, int index)
    {
        super(context, attrs, preamble, readOnly, index);
        valString = new TextView(context, attrs);
        valSeekBar = new SeekBar(context, attrs);
        // Progress runs 0–100 so it matches the percent that setValue receives and sendPercent
        // expects.
        valSeekBar.setMax(100);
        if(readOnly)
            valSeekBar.setEnabled(false);
        else
        {
            valSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setValue's setProgress also fires this listener but with fromUser false, so
                    // a device value is not sent back; drags are also ignored while AuthController
                    // reports read-only.
                    if(fromUser == true && !(AuthController.getInstance().getReadOnly()))
                    {
                        sendPercent(seekBar.getProgress());
                    }
                }
            });
        }
        super.setOrientation(HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the bar take all space the value text leaves.
        LinearLayout.LayoutParams seekParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        valSeekBar.setLayoutParams(seekParams);
        LayoutParams numParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        numParams.leftMargin = style.paddingColumn;
        // The text width comes from getEms so the widest possible value fits and the bar does not
        // jump as digits change.
        valString.setEms(super.getEms());
        valString.setLayoutParams(numParams);
        RowLayoutDeluxe.applyRightTextStyle(valString, style);
        this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.addView(valSeekBar);
        this.addView(valString);
    }

    @Override
    public void setValue(int v, double actual, String str, double percent)
    {
        valString.setText(str);
        // The percent is truncated to a whole step of the 0–100 bar.
        valSeekBar.setProgress((int)percent);
    }

    @Override
    public void remove()
    {
        // The child references are dropped before the base class removes the child views.
        valString = null;
        valSeekBar = null;
        super.remove();
    }

}
