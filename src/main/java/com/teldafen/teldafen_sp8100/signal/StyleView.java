package com.teldafen.teldafen_sp8100.signal;

import android.content.Context;
import android.view.View;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.misc.Utils;
import com.teldafen.teldafen_sp8100.signal.analog.AnalogViewSpinner;

import java.util.Arrays;

/** invisible view that rebuilds our android view styles from style definitions received as FEXTENDED data
 * 
 * This just handles FEXTENDED
 */

public class StyleView extends View implements SignalViewInterface
{
	private int viewIndex;
	
	public StyleView (Context context)
	{
		super (context);
	}
	
	@Override
	public void setViewIndex(int index)
	{
		viewIndex = index;
	}

	@Override
	public void setFEXTENDED(byte[] fall)
	{
		byte[] data;
		// These are the total lengths in bytes, including the code byte, for each definition code
		// 0x00 to 0x07. Codes 0x06 and 0x07 get their real length later from a trailing string.
		int extendedPacketSize[] = {
				1,	 // 0x00
				13,	 // 0x01
				17,	 // 0x02
				12,	 // 0x03
				7,	 // 0x04
				15,	 // 0x05
				1,	 // 0x06
				1	 // 0x07
		};

		// The data may hold several definitions one after another, and each pass handles one and
		// then drops it from the front.
		while (fall.length > 0)
		{
			int packetLength = 1;

			// Bit 7 is masked off, so reset versions of known codes pass this check and unknown
			// codes end the parsing.
			if ((fall[0] & 0x7f) >= 0x08)	// hit a packetLength type we don't know how to parse, return
				return;

			if (!Utils.bitTest(fall[0], 7)) // reset commands (bit 7 set) are one byte, others take their length from the table
				packetLength = extendedPacketSize[fall[0]];

			if (fall.length < packetLength)	// definition is shorter than its type requires, stop parsing
				return;

			data = Arrays.copyOf (fall, packetLength);

			switch (fall[0] & 0x7f) 											// mask off bit 7, which marks a reset command
			{
			case 0x00:	// reset style definition
				ButtonDeluxe.setStyle ();
				RowLayoutDeluxe.setStyle ();
				AnalogViewSpinner.setStyle ();
				EditTextBackgroundDeluxe.setStyle ();
				break;
			
			case 0x01:	// set RowLayout text style definition
			case 0x03:	// set RowLayout color and border style definition
			case 0x04:	// set RowLayout position and spacing style definitions
			case 0x05:	// set RowLayout color and border style definition with alpha
				RowLayoutDeluxe.setStyle(data);
				break;

			case 0x07:	// ButtonDeluxe style with a trailing string
				if (fall.length < 5)
					return;
				// The definition is five fixed bytes, then the string, then one extra byte past
				// the string.
				packetLength = Utils.bytesToString(Arrays.copyOfRange(fall, 5, fall.length)).length() + 6;
				data = Arrays.copyOf (fall, packetLength);
			// Code 0x07 continues into this case on purpose, passing the longer data to
			// ButtonDeluxe.
			case 0x02:	// set ButtonDeluxe color style definition
				ButtonDeluxe.setStyle(data);
				break;
			
			case 0x06:	// set background with no color parameter
				if (fall.length < 4)
					return;
				boolean scale = (fall[1] & 0x01) != 0;
				String s = Utils.bytesToString(Arrays.copyOfRange(fall,  4, fall.length));
				// The definition is four fixed bytes, then the string, then one extra byte past
				// the string.
				packetLength = s.length() + 5;
				if (!ApplicationController.useBrandedBackground)
					UIController.getInstance().setAppBackground(s, scale);
				break;
			}
			// A length taken from a string can run past the end of the data, and then there is
			// nothing left to parse.
			if (packetLength > fall.length)		// trailing string ran to the end of the data
				return;
			fall = Arrays.copyOfRange(fall,  packetLength, fall.length);
		}
	}

	@Override
	public void remove()
	{
	}

	@Override
	public void setFVAL(int fval)
	{
	}

}
