/*
 * Builds a row of one or more touch buttons for a signal and keeps one integer, fval, whose bits
 * hold the button states. The constructor decodes FCONFIG and lays the buttons out in a horizontal
 * LinearLayout that becomes the right view. setFEXTENDED then sizes the buttons, and setFVAL
 * pushes incoming values to each button. The touch listener turns presses into mask update
 * requests queued on the shared packet handler. fval is shared by setFVAL and the touch listener,
 * so both touch it only under fvalLock.
 */
package com.teldafen.teldafen_sp8100.signal;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.misc.AuthController;
import com.teldafen.teldafen_sp8100.misc.Utils;
import com.teldafen.teldafen_sp8100.packet.BluetoothPacketHandler;

public class ButtonSignalView extends RowLayoutDeluxe implements SignalViewInterface
{
    private final static boolean D = false;
    private final static String TAG = "ButtonSignal";

    private LinearLayout row;
    private ButtonDeluxe[] buttons = null;
    private int viewIndex;
    /**
     * Bit n is button index n; with LEDs, the high byte carries LED state.
     */
    private int fval;
    private Object fvalLock = new Object();
    private boolean stretch = false;
    private boolean oneState = false;
    private boolean hasLEDs = false;

    public ButtonSignalView(Context context, AttributeSet attrs, String label, byte[] FCONFIG)
    {
        super(context, attrs, label);

        int numButtons = 1;

        // Byte 1 packs the button count in its low five bits (0 to 31), stretch in bit 5 and
        // oneState in bit 6; a nonzero byte 2 means LEDs. Any other first byte leaves one plain
        // button, and a count of zero gives an empty button array.
        if(FCONFIG[0] == 0x01)
        {
            numButtons = FCONFIG[1] & 0x1F;
            stretch = Utils.bitTest(FCONFIG[1], 5);
            oneState = Utils.bitTest(FCONFIG[1], 6);
            hasLEDs = FCONFIG[2] != 0;
        }

        //NOTE TRICK TO STRETCH THE LINEAR LAYOUT THE MAXIMUM AMOUNT
        LinearLayout.LayoutParams linearParamsMater = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, numButtons);
        // The row's layout weight equals the button count.
        row = new LinearLayout(context, attrs);
        row.setLayoutParams(linearParamsMater);
        row.setOrientation(LinearLayout.HORIZONTAL);

        //END TRICK

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 with width 0 makes stretched buttons split the row width equally.
        if(stretch)
        {
            linearParams.weight = 1;
            linearParams.width = 0;  //TRICK INTO NOT USING THE WRAP_CONTENT??? EVEN WITH MATCH PARENT
        }

        //Layout the correct number of buttons
        this.buttons = new ButtonDeluxe[numButtons];
        for(int buttonRef = 0; buttonRef < numButtons; buttonRef++)
        {
            this.buttons[buttonRef] = new ButtonDeluxe(context, attrs, numButtons);
            this.buttons[buttonRef].setIndex(buttonRef);

            this.buttons[buttonRef].setFCONFIG(FCONFIG);

            this.buttons[buttonRef].setLayoutParams(linearParams);
            this.buttons[buttonRef].setOnTouchListener(new MyOnTouchListener());
            // Buttons are enabled only when the user is not read-only.
            this.buttons[buttonRef].setEnabled(!AuthController.getInstance().getReadOnly());

            row.addView(this.buttons[buttonRef]);

            // After the first button a fresh params object is made with a left margin of the
            // column padding. Later buttons get a gap before them, and the first keeps no margin.
            if(buttonRef == 0 && numButtons > 1)
            {
                linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                if(stretch)
                {
                    linearParams.weight = 1;
                    linearParams.width = 0;  //TRICK INTO NOT USING THE WRAP_CONTENT??? EVEN WITH MATCH PARENT
                }
                linearParams.leftMargin = RowLayoutDeluxe.getStylePaddingColumn();
            }
        }

        super.setRightView(row);

    }

    @Override
    public void setFEXTENDED(byte[] FEXTENDED)
    {
        int buttonWidth = 0;

        if(!stretch && this.buttons.length > 0)
        {
            // Unstretched buttons share the row width minus the gaps, e.g. width 300, three
            // buttons, padding 10: (300 - 20) / 3 = 93. Stretched buttons get 0.
            buttonWidth = (row.getWidth() - (this.buttons.length - 1) * currStyle.paddingColumn) / this.buttons.length;
        }

        int largestHeight = 0;
        for(int i = 0; i < this.buttons.length; i++)
        {
            buttons[i].setMaxWidth(buttonWidth);
            buttons[i].setFEXTENDED(FEXTENDED);

            if(buttons[i].getMaxHeight() > largestHeight)
                largestHeight = buttons[i].getMaxHeight();

             // A button that needs its maximum width gets that width written into its layout
             // params.
             if(buttons[i].maxWidthRequired())
             {
                 LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) buttons[i].getLayoutParams();
                 linearParams.width = buttons[i].getMaxWidth();
                 buttons[i].setLayoutParams(linearParams);
             }

        }
        // The row height becomes that of the tallest button, and stays as it is if every height is
        // zero.
        if(largestHeight > 0)
        {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) row.getLayoutParams();
            linearParams.height = largestHeight;
            row.setLayoutParams(linearParams);
        }
    }

    @Override
    public void setViewIndex(int viewIndex)
    {
        this.viewIndex = viewIndex;
    }

    @Override
    public void setFVAL(int FVAL)
    {
        synchronized(fvalLock)
        {
            //if its got 1 state then do some special math
            if(!oneState)
            {
                fval = FVAL;
            }
            else
            {
                // In one-state mode the low byte is local button state and is kept; only the high
                // LED byte is taken from the device, e.g. fval 0x0003 and FVAL 0x5A00 give 0x5A03.
                // Without LEDs the incoming value is ignored and the buttons are redrawn from the
                // local value.
                if(hasLEDs)
                {
                    fval &= 0x00ff;
                    fval |= (FVAL & 0xff00);
                }
            }

            if(this.buttons != null)
            {
                for(int buttonRef = 0; buttonRef < this.buttons.length; buttonRef++)
                {

                    this.buttons[buttonRef].setFVAL(fval);  //THIS UPDATES THE UI
                }
            }
        }
    }

    @Override
    public void remove()
    {
        // The null checks let remove be called again after teardown.
        if(this.buttons != null)
        {
            for(int buttonRef = 0; buttonRef < this.buttons.length; buttonRef++)
            {
                removeView(this.buttons[buttonRef]);
                this.buttons[buttonRef].remove();
                this.buttons[buttonRef] = null;
            }
            this.buttons = null;
        }

        if(row != null)
        {
            super.setRightView(null);
            row = null;
        }

        super.remove();
    }

    private class MyOnTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            ButtonDeluxe b = (ButtonDeluxe) view;
            int index = b.getIndex();
            Log.w("ButtonView", "event:"+event.getAction());

            int command = 0;
            // Index 2 gives mask 0x4.
            int mask = (1 << index);

            //Raw data. Bit index 0 = button 1; index 1 = button 2; etc. (Allows for 32 different possible buttons.)
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // One-state buttons set their bit on press; toggle buttons send nothing on press
                // and act on release.
                if(oneState)
                    command = BluetoothPacketHandler.SendReqUpdateMask.OR; //set (button mode)
                else
                    command = 0;//off
            }
            else if(event.getAction() == MotionEvent.ACTION_UP || (event.getAction() == MotionEvent.ACTION_CANCEL && oneState))
            {
                // A cancel counts only in one-state mode, so a cancelled toggle press sends
                // nothing.
                if(oneState)
                    command = BluetoothPacketHandler.SendReqUpdateMask.AND; //clear (one state mode)
                else
                    command = BluetoothPacketHandler.SendReqUpdateMask.XOR;//toggle
            }

            if(command != 0)
            {
                // AND needs the inverted mask so that only this button's bit clears, e.g. 0x4
                // becomes 0xFFFFFFFB.
                if(command == BluetoothPacketHandler.SendReqUpdateMask.AND)
                    mask ^= 0xffffffff;

                synchronized(fvalLock)
                {
                    // fval is updated locally before the request is queued, so the next touch
                    // builds on it.
                    fval = BluetoothPacketHandler.SendReqUpdateMask.doMask(command, fval, mask);

                    // Button bits are the low byte when LEDs hold the high byte, else the low 16
                    // bits.
                    int maxMask = hasLEDs ? 0x000000ff : 0x0000ffff;

                    //Restriction SINGLE: no button left set, send the whole value instead
                    if (oneState && (fval & maxMask) == 0)
                    {
                        // When no button bit is left set, a SET request with the whole value goes
                        // out in place of the mask.
                        command = BluetoothPacketHandler.SendReqUpdateMask.SET;
                        mask = fval;
                    }
                }

                // Read-only users still change fval locally, but no request is queued.
                if(!AuthController.getInstance().getReadOnly())
                {
                    ApplicationController.mPacketHandler.queueReqUpdate(viewIndex, command, mask, false);
                }
            }

            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
        }
    }
}
