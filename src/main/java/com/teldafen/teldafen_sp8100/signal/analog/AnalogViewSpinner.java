/*
 * Analog signal shown as a drop-down list whose position is the raw value. Until setFEXTENDED gets
 * item names from the device, the list holds placeholders "Number 0" to "Number max-1"; supplied
 * names fill the first positions and placeholders pad up to max. A device value selects its
 * position through setValue, and a user pick is sent with sendFval(pos). fvalSet and devicePos
 * keep the selection listener from sending anything before the first device value or echoing the
 * position the device just set. Item text and drop-down colors come from a Style copied from a
 * shared static default.
 */
package com.teldafen.teldafen_sp8100.signal.analog;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.misc.Utils;
import com.teldafen.teldafen_sp8100.signal.EditTextBackgroundDeluxe;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles "Spinner" style analog signals
 */

public class AnalogViewSpinner extends AnalogViewBase{
    private Spinner sp;
    private int viewIndex;
    private boolean fvalSet;
    private int devicePos;
    /**
     * A copy made at construction, so a later setStyle call only affects spinners created
     * afterwards.
     */
    private final Style currStyle = new Style(globalStyle);


    public AnalogViewSpinner(Context context, AttributeSet attrs, byte[] preamble, boolean readOnly, int index)
    {
        super(context, attrs, preamble, readOnly, index);
        viewIndex = index;
        sp = new Spinner(context, attrs);
        if(readOnly)
            sp.setEnabled(false);

        // Fills the list with placeholders; this call clears needsFext, so needsFext is set to
        // true only afterwards to ask for the real item names.
        setFEXTENDED(null);

        sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int pos, long id) {
                // Ignore selections made before the first value has been received, and the
                // position that setValue showed, so a value from the device is not sent back

                if(adapterView.getItemAtPosition(pos) != null && fvalSet && pos != devicePos)
                {
                    // The position is the raw value; sendFval still clamps it to min and max.
                    sendFval(pos);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });
        needsFext = true;

        fvalSet = false;
        if(!readOnly)
            sp.setBackgroundDrawable(new EditTextBackgroundDeluxe(true));
        else
            sp.setBackgroundDrawable(null);
        super.addView(sp);
    }
    /**
     * Text and drop-down appearance for spinner items; setDefaults fills it with fixed sizes and
     * the UIController's current colors.
     */
    public static class Style
    {
        int innerPadding;
        int textSize;
        int textColor;
        int bgColor;
        boolean textBold;

        public void setDefaults()
        {
            innerPadding = 18;
            textSize = 18;
            textColor = UIController.getInstance().getFgColor();
            bgColor = UIController.getInstance().getBgColor();
            textBold = false;
        }

        public Style()
        {
            setDefaults();
        }

        public Style(Style other)
        {
            innerPadding = other.innerPadding;
            textSize = other.textSize;
            textColor = other.textColor;
            bgColor = other.bgColor;
            textBold = other.textBold;
        }
    }

    /**
     * Only TextView items are styled; the typeface is changed only when textBold is set.
     */
    private static void applyTextStyle(View v, Style style)
    {
        if(v instanceof TextView)
        {
            ((TextView) v).setTextSize(style.textSize);
            if(style.textBold)
                ((TextView) v).setTypeface(null, Typeface.BOLD);
            ((TextView) v).setTextColor(style.textColor);
        }
    }

    private static Style globalStyle = new Style();

    /**
     * Resets the shared default to the current UIController colors for spinners made after this
     * call.
     */
    public static void setStyle()
    {
        globalStyle.setDefaults();
    }

    @Override
    public void setFEXTENDED(byte[] items)
    {
        needsFext = false;
        // Replacing the adapter may report a selection; clearing fvalSet keeps that from being
        // sent before the next setValue.
        fvalSet = false;

        String str = new String();
        int offset = 0;
        if(items != null)
        {
            str = Utils.bytesToString(items);
        }
        if(str.length() != 0)
        {
            // The item count is the number of tabs plus one, e.g. "Off\tOn" gives offset 2.
            offset = Utils.countOccurrences(str, "\t");
            offset++;
        }


        // Pads with placeholders up to max entries, e.g. "Off\tOn" with max 4 becomes
        // "Off\tOn\tNumber 2\tNumber 3"; when the names already reach max, nothing is added.
        for(int i = offset; i < max; i++)
        {
            String toAdd = new String("");
            // The tab separates a placeholder from what comes before it; only the very first item
            // of an empty list gets none.
            if(i != 0)
            {
                toAdd += "\t";
            }
            toAdd += "Number ";
            toAdd += i;
            str = str.concat(toAdd);
        }
        ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(str.split("\t")));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(sp.getContext(), android.R.layout.simple_spinner_item, itemList)
        {
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                applyTextStyle(v, currStyle);
                return v;
            }
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent)
            {
                View v;
                v =  super.getDropDownView(position, convertView,parent);
                // Both gradient colors are the same, giving a solid bgColor background.
                int[] colors = new int[]{
                        currStyle.bgColor, currStyle.bgColor
                };
                GradientDrawable gradient = new GradientDrawable(
                        GradientDrawable.Orientation.BOTTOM_TOP, colors);
                InsetDrawable inset = new InsetDrawable(gradient, 
                	0,0,0,0);		
                // Padding is set before the new background, which is applied through a helper that
                // keeps padding.
                v.setPadding(currStyle.innerPadding, 
                		currStyle.innerPadding, currStyle.innerPadding, 
                		currStyle.innerPadding);
                
                applyTextStyle(v, currStyle);
                Utils.setBackgroundAndKeepPadding(v, inset);
                
                return v;
            }

        };

        sp.setAdapter(adapter);
    }

    @Override
    public void setValue(int v, double actual, String str, double percent)
    {
        fvalSet = true;
        int count = 0;
        if(sp.getAdapter() != null)
            count = sp.getAdapter().getCount();
        // Clamps the raw value into the list's index range, e.g. 7 with 4 items selects 3; with an
        // empty list v ends at 0, fails the count test and nothing is selected.
        if(v >= count) v = count - 1;
        if(v < 0) v = 0;

        if(v < count) {
            // Recorded before setSelection so the listener sees this position as the device's own
            // and does not send it back.
            devicePos = v;
            sp.setSelection(v);
        }
    }

    @Override
    public void remove()
    {
        // Drops the spinner reference before the base class removes the child views.
        sp = null;
        super.remove();
    }
}
