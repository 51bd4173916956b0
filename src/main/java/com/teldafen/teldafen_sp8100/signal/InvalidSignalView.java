/*
 * A blank LinearLayout that implements SignalViewInterface with every method empty, so index,
 * value, extended-data and removal calls are all accepted and ignored.
 */
package com.teldafen.teldafen_sp8100.signal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class InvalidSignalView extends LinearLayout implements SignalViewInterface {
    private static final String TAG = "InvalidSignalView";
    private static final boolean D = false;

    public InvalidSignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewIndex(int i) {

    }

    @Override
    public void setFEXTENDED(byte[] data) {

    }

    @Override
    public void setFVAL(int i) {

    }

    @Override
    public void remove() {

    }
}
