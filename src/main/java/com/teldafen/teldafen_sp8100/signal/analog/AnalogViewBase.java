/*
 * Base view for one analog signal: it decodes min, max, scaling, decimal places and sign from the
 * signal's preamble bytes, then converts between the device's raw integer value, a scaled display
 * number and a 0–100 percent. Subclasses show the value by overriding setValue, which setFVAL
 * calls after clamping and converting a raw value. User input goes the other way through sendFval
 * or sendPercent: the value is turned back into a raw integer, clamped, queued to the packet
 * handler for this view's index, and then shown locally through setFVAL.
 */
package com.teldafen.teldafen_sp8100.signal.analog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.misc.Utils;
import com.teldafen.teldafen_sp8100.packet.BluetoothPacketHandler;
import com.teldafen.teldafen_sp8100.signal.RowLayoutDeluxe;

import java.text.DecimalFormat;

/**
 * Base class for analog views (text, slider, and spinner).  Handles scaling, min, max, etc
 */

public class AnalogViewBase extends LinearLayout{
	/**
	 * Tells the caller whether the view still waits for setFEXTENDED data; only the spinner
	 * subclass changes it.
	 */
	protected boolean needsFext = false;
	protected int max;
	protected int scaling;
	protected double factor;
	protected boolean signed;
	protected int min;
	private boolean readOnly = false;
	/**
	 * True until the first setFVAL(int) call, so an editable view takes the first device value and
	 * ignores later ones.
	 */
	private boolean first = true;
	protected RowLayoutDeluxe.Style style = RowLayoutDeluxe.getStyle();
	protected int viewIndex;
	protected int decimalPlaces;

	public AnalogViewBase(Context context, AttributeSet attrs, byte[] preamble, boolean readOnly, int index) {
		super(context, attrs);

		this.readOnly = readOnly;
		this.viewIndex = index;

		// Raw limits and full-scale value are read as 16-bit fields at preamble offsets 6, 4 and
		// 2; bit 0 of byte 1 marks the signal as signed.
		min = Utils.Make16(preamble, 6);
		max = Utils.Make16(preamble, 4);
		scaling = Utils.Make16(preamble, 2);
		signed = Utils.bitTest(preamble[1], 0);

		// With no scaling, the display value equals the raw value: scaling is set to max so that
		// scaling / max is 1.
		if(scaling == 0)
		{
			scaling = max;
			decimalPlaces = 0;
			factor = 1.0;
		}
		else
		{
			// Bits 1 and 2 of preamble byte 1 give the decimal places, for example 0x05 >> 1 = 2,
			// & 3 = 2, so factor is .01.
			decimalPlaces = Utils.unsignedByte(preamble[1]);
			decimalPlaces = decimalPlaces >> 1;
			decimalPlaces = decimalPlaces &3;

			if (decimalPlaces == 3)
				factor = .001;
			else if (decimalPlaces == 2)
				factor = .01;
			else if (decimalPlaces == 1)
				factor = .1;
			else
			{
				decimalPlaces = 1;
				factor = 1.0;
			}
		}

	}

	// Convert a percentage to a decimal string after scaling, etc
	public String makeStringFromPercent(double val)
	{
		// Only the upper end is clamped; a negative percent is used as given.
		if(val > 100.) val = 100.;

		double fraction = val / 100.;
		// Maps the percent onto the raw range, then applies the same scaling / max and factor as
		// setFVAL, e.g. min 0, max 200, scaling 100, factor .1, 50% gives 100 raw, times 0.5,
		// times .1 = "5.0".
		double f = fraction * (max - min) + min;

		double scaleRatio = (scaling / (double)max);

		return makeString(f * scaleRatio * factor);
	}

	// Format a value with the configured number of decimal places
	public String makeString(double f)
	{
		DecimalFormat formatter;
		if(decimalPlaces == 3)
		{
			formatter = new DecimalFormat("0.000");
		}
		else if(decimalPlaces == 2)
		{
			formatter = new DecimalFormat("0.00");
		}
		else if(decimalPlaces == 1)
		{
			formatter = new DecimalFormat("0.0");
		}
		else
		{
			formatter = new DecimalFormat("#");
		}




		return formatter.format(f );
	}

	public int getEms()
	{
		// Width estimate from the largest display value, e.g. scaling 1000, factor .01 gives
		// "10.00", 5 characters, 4 without the point, 4 * 4 / 5 = 3 ems, never below 1.
		String str = makeString(scaling * factor);
		int len = str.length();
		if(decimalPlaces > 0) len--;

		len = len * 4 / 5;
		if(len == 0) len = 1;
		return len;
	}

	// Set a current value for the view
	public void setFVAL(int val, boolean set)
	{
		if(set)
		{
			if(val > max) val = max;
			if(val < min) val = min;

			// Get percent
			double fraction = ((double)(val - min)) / ((double)(max - min));

			// Display value is val / max * scaling * factor, e.g. val 100, max 200, scaling 100,
			// factor .1 gives 5.0 and percent 50.
			double actual = ((double)val / (double)max) * scaling;

			actual = actual * factor;

			// Set value
			setValue(val, actual, makeString(actual), fraction  * 100.);
		}
	}

	public void setFVAL(int val)
	{
		// A read-only view follows every device update; an editable one shows only the first, and
		// later values reach it through sendFval.
		setFVAL(val, readOnly || first);
		first = false;
	}

	public boolean getNeedsFext()
	{
		return needsFext;
	}

	// For subclass to override.  Handle set value of subview
	public void setValue(int val, double actual, String str, double percent)
	{
	}

	@Deprecated
	public void setViewIndex(int index)
	{
	}

	public void setFEXTENDED(byte[] items)
	{
	}

	public void remove()
	{
		removeAllViews();
	}

	// Clamp a raw value, send it to the device and show it
	void sendFval(int fVal)
	{
		if(fVal > max) fVal = max;
		if(fVal < min) fVal = min;

		// The device gets the SET request before the view updates, and both use the same clamped
		// value.
		ApplicationController.mPacketHandler.queueReqUpdate(viewIndex, BluetoothPacketHandler.SendReqUpdateMask.SET, fVal, true);
		setFVAL(fVal, true);
	}

	void sendFval(double actual)
	{
		actual /= factor;
		// Inverse of setFVAL's display math, e.g. 5.0 / .1 = 50, times 200 / 100 = 100 raw,
		// rounded to the nearest integer.
		int val = (int) Math.round(actual * ((double)max / scaling));
		sendFval(val);
	}

	void sendPercent(double percent)
	{
		// The int cast truncates toward zero, e.g. 33% of a 0–200 range gives 66, not 66.66.
		int val = (int)((max - min) * (percent / 100.)) + min;
		sendFval(val);
	}
}
