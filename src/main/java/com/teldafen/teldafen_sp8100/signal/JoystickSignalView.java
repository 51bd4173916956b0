/*
 * Puts a JoystickView in the row's right view and turns its moves into SET updates queued for
 * viewIndex. A packed angle and strength is sent only when either one differs from the last pair
 * sent. setFEXTENDED sets the joystick up from a byte record: three colours, border width, height
 * in text rows and an auto-recenter flag, and then enables it. setFVAL ignores incoming values, so
 * this view only sends.
 */
package com.teldafen.teldafen_sp8100.signal;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.misc.Utils;
import com.teldafen.teldafen_sp8100.packet.BluetoothPacketHandler;

public class JoystickSignalView extends RowLayoutDeluxe implements SignalViewInterface {
    private int viewIndex;
    private JoystickView joystickView;
    /**
     * Both start at 0, so a first move at rest (strength 0, angle 0) sends nothing.
     */
    private int lastAngle = 0;
    private int lastStrength = 0;

    public JoystickSignalView(Context context, AttributeSet attrs, String title, byte valueType[]) {
        super(context, attrs, title);

        joystickView = new JoystickView(context, attrs);
        joystickView.setOnMoveListener(new JoystickView.OnMoveListener() {
            @Override
            public void onMove(int angle, int strength) {
                // Shift the widget angle by -90 degrees into 0..359; zero strength sends angle 0.
                // Only changes are sent, packed as angle | strength << 9.
                int translate_angle = angle - 90;
                // Example: a widget angle of 30 becomes -60 and wraps to 300, while an angle of 90
                // becomes 0.
                if (translate_angle < 0) translate_angle += 360;
                if (strength == 0) translate_angle = 0;
                if ((translate_angle != lastAngle) || (strength != lastStrength)) {
                    lastAngle = translate_angle;
                    lastStrength = strength;
                    // The angle (0..359) fits in bits 0-8 and strength starts at bit 9. For
                    // example, angle 300 with strength 50 gives 300 | 25600 = 25900.
                    ApplicationController.mPacketHandler.queueReqUpdate(viewIndex, BluetoothPacketHandler.SendReqUpdateMask.SET, (translate_angle | (strength << 9)), true);
                }
            }
        });
        super.setRightView(joystickView);
    }

    @Override
    public void setViewIndex(int i) {
        viewIndex = i;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    @Override
    public void setFEXTENDED(byte[] data) {
        // Record layout: colours at offsets 0, 4 and 8, border width at 12, row count at 13, and
        // flags at 14 with bit 0 for auto-recenter, so data needs at least 15 bytes.
        int buttonColor = Utils.bytesToColor(data, 0);
        int borderColor = Utils.bytesToColor(data, 4);
        int backgroundColor = Utils.bytesToColor(data, 8);
        int borderWidth = Utils.unsignedByte(data[12]);

        int heightRowsInt = Utils.unsignedByte(data[13]);
        boolean autoReCenteredButton = Utils.bitTest(data[14], 0);

        // A row count of zero is treated as one, so the computed height never becomes zero from
        // this factor.
        if (heightRowsInt == 0) heightRowsInt = 1;

        int pixels;
        DisplayMetrics metrics = new DisplayMetrics();
        UIController.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Paint p = new Paint();
        float scaledDensity = metrics.scaledDensity;
        // Height is the font line height scaled by the display density, times the row count
        p.setTextSize(currStyle.textSizeRight);
        Paint.FontMetrics fm = p.getFontMetrics();
        float height = fm.descent - fm.ascent;
        // Example: ascent -15 and descent 5 give 20; at scaledDensity 2 with 3 rows, the height is
        // 120 pixels.
        pixels = (int) (height * scaledDensity * heightRowsInt);
        joystickView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, pixels));

        joystickView.setButtonColor(buttonColor);
        joystickView.setBorderColor(borderColor);
        joystickView.setBackgroundColor(backgroundColor);
        joystickView.setBorderWidth(borderWidth);
        joystickView.setAutoReCenterButton(autoReCenteredButton);

        // Enabled only after every property is applied.
        joystickView.setEnabled(true);
    }

    @Override
    public void setFVAL(int i) {

    }

    @Override
    public void remove() {
        // The null guard makes a repeated remove() do nothing, so super.remove() runs once.
        if (joystickView != null) {
            joystickView = null;
            super.remove();
        }
    }
}
