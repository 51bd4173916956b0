/*
 * Lets the user build an RGB colour in a dialog laid out in code. The constructor stores the
 * listener and starting colour, and onCreate stacks a swatch, three sliders and an OK button.
 * Every slider change rebuilds mColor from all three sliders and repaints the swatch. OK hands
 * mColor to the listener and closes the dialog; closing any other way reports nothing.
 */
package com.teldafen.teldafen_sp8100.signal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Dialog with a preview swatch and red, green and blue sliders; OK passes the chosen color to the
 * listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final OnColorSelectedListener mListener;
    /**
     * OK reports this value. It is the initial colour, alpha included, until a slider moves; after
     * that it is Color.rgb of the three sliders, so it is fully opaque.
     */
    private int mColor;
    private View mSwatch;
    private SeekBar mRed;
    private SeekBar mGreen;
    private SeekBar mBlue;

    public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
        super(context);
        mListener = listener;
        mColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        // 16 dp in pixels, used as the padding, the slider top margin and a third of the swatch
        // height. At density 2, pad is 32 px and the swatch is 96 px tall.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        mSwatch = new View(context);
        mSwatch.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
        layout.addView(mSwatch);

        SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads all three sliders, not only the one that moved, so each change yields the
                // whole colour; progress and fromUser are not needed.
                mColor = Color.rgb(mRed.getProgress(), mGreen.getProgress(), mBlue.getProgress());
                mSwatch.setBackgroundColor(mColor);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        // The sliders start at the initial color's channels; listeners are set after that
        mRed = makeSeekBar(context, Color.red(mColor), pad);
        mGreen = makeSeekBar(context, Color.green(mColor), pad);
        mBlue = makeSeekBar(context, Color.blue(mColor), pad);
        layout.addView(mRed);
        layout.addView(mGreen);
        layout.addView(mBlue);
        mRed.setOnSeekBarChangeListener(changeListener);
        mGreen.setOnSeekBarChangeListener(changeListener);
        mBlue.setOnSeekBarChangeListener(changeListener);
        mSwatch.setBackgroundColor(mColor);

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called with no null check, so the constructor needs a non-null
                // one.
                mListener.onColorSelected(mColor);
                dismiss();
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }

    private static SeekBar makeSeekBar(Context context, int value, int pad) {
        SeekBar seekBar = new SeekBar(context);
        // 0..255 is the range of one colour channel, matching Color.red/green/blue and the
        // arguments of Color.rgb.
        seekBar.setMax(255);
        seekBar.setProgress(value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = pad;
        seekBar.setLayoutParams(params);
        return seekBar;
    }
}
