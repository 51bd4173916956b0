/*
 * Shows a colour swatch as the row's right view, starting white. Touching the swatch opens a
 * ColorPickerDialog. The picked colour is made opaque and queued as two SET updates: the red byte
 * to viewIndex+1 and the whole colour to viewIndex. Incoming values take the reverse path.
 * setViewIndex says which of the two indexes the next setFVAL value belongs to. setFVAL keeps the
 * first half in mTempColor until the other index's half arrives, then rebuilds mColor and repaints
 * the swatch.
 */
package com.teldafen.teldafen_sp8100.signal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.packet.BluetoothPacketHandler;

public class ColorPickerView extends RowLayoutDeluxe implements SignalViewInterface {
    private int mColor;
    private Context mContext;
    private View mSelectedColorView;
    private ColorPickerDialog.OnColorSelectedListener mColorListener;

    private boolean viewIndexSet = false;
    private int viewIndex;
    private int mTempColor = 0;
    /**
     * Holds -1 when no half-colour is pending; otherwise it holds the index that the pending half
     * came from.
     */
    private int indexSet = -1;
    /**
     * The index the next setFVAL value belongs to, either viewIndex or viewIndex+1.
     */
    private int currentIdx;

    public ColorPickerView(Context context, AttributeSet attrs, String title, byte valueType[]) {
        super(context, attrs, title);
        mContext = context;
        mColor = 0xffffffff;
        mSelectedColorView = new View(context, attrs);
        mSelectedColorView.setBackgroundColor(mColor);
        // Returning false leaves the touch unconsumed. The dialog opens only on ACTION_DOWN, so
        // one tap opens it once.
        mSelectedColorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        showColorDialog();
                        break;
                }
                return false;
            }
        });
        mColorListener = new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                colorChanged(color);
            }
        };

        super.setRightView(mSelectedColorView);

    }

    private void colorChanged(int color) {
        // Alpha is forced to 0xff. For example, 0x00123456 becomes 0xff123456, and then the red
        // byte 0x12 is sent to viewIndex+1.
        mColor = color | 0xff000000;
        ApplicationController.mPacketHandler.queueReqUpdate(viewIndex + 1, BluetoothPacketHandler.SendReqUpdateMask.SET,
                (mColor >> 16) & 0x000000ff, false);
        ApplicationController.mPacketHandler.queueReqUpdate(viewIndex, BluetoothPacketHandler.SendReqUpdateMask.SET,
                mColor, false);
    }

    private void updateColorView() {
        mSelectedColorView.setBackgroundColor(mColor);
        mSelectedColorView.invalidate();
    }

    private void showColorDialog() {
        ColorPickerDialog colorDialog;
        colorDialog = new ColorPickerDialog(mContext, mColor, mColorListener);
        colorDialog.setTitle("Pick a Color");
        colorDialog.show();
    }

    @Override
    public void setViewIndex(int i) {
        // The first call fixes viewIndex as the base and points currentIdx at base+1. Each later
        // call only moves currentIdx, so that setFVAL can tell which half it is getting.
        if (!viewIndexSet) {
            this.viewIndex = i;
            currentIdx = viewIndex + 1;
            viewIndexSet = true;
        } else {
            currentIdx = i;
        }
    }

    public int getViewIndex() {
        return viewIndex;
    }

    @Override
    public void setFEXTENDED(byte[] data) {

    }

    @Override
    public void setFVAL(int i) {
        // The color arrives in two parts (low 16 bits and the red byte); combine once both are in
        if (indexSet == -1) {
            // With nothing pending, the value becomes the first half. At viewIndex it keeps the
            // low 16 bits; otherwise the low byte is shifted into the red position with alpha set.
            indexSet = currentIdx;
            if (indexSet == viewIndex) {
                mTempColor = i & 0xffff;
            } else {
                mTempColor = (i << 16) & 0x00ff0000 | 0xff000000;
            }
        } else {
            if (indexSet == viewIndex) {
                // A second low half that arrives before any red half replaces the pending one
                // instead of combining with it.
                if (currentIdx == viewIndex) {
                    indexSet = currentIdx;
                    mTempColor = i & 0xffff;
                } else {
                    indexSet = -1;
                    // Example: a pending low half 0x3456 and a red value 0x12 give 0xff123456.
                    mColor = ((i << 16) & 0x00ff0000) | mTempColor | 0xff000000;
                    mTempColor = 0;
                    updateColorView();
                }
            } else {
                if (currentIdx == viewIndex) {
                    indexSet = -1;
                    mColor = (i & 0xffff) | mTempColor | 0xff000000;
                    mTempColor = 0;
                    updateColorView();
                } else {
                    // In the same way, two red halves in a row keep only the newer one.
                    indexSet = currentIdx;
                    mTempColor = (i << 16) & 0x00ff0000 | 0xff000000;
                }
            }
        }
    }

    @Override
    public void remove() {
        // The null check makes a second remove() do nothing, so super.remove() runs once.
        if (mSelectedColorView != null) {
            mSelectedColorView = null;
            super.remove();
        }
    }
}
