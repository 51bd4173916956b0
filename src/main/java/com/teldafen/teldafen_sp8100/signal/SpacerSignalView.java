/*
 * Builds a spacer: a solid bar in one color that separates signals, with an optional text label
 * above it, all set up from the FALL bytes given to the constructor. Bit 2 of the first byte turns
 * on the label, bit 0 picks the color from bytes 1–3 (otherwise the foreground color), and byte 4
 * sizes both the bar and the label. When the label is used, a non-zero FVAL queues a request for
 * this index's FEXTENDED data, which then becomes the label text.
 */
package com.teldafen.teldafen_sp8100.signal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.misc.Utils;

/** view that contains a line of one color to be used instead of rows to separate signals */
public class SpacerSignalView extends LinearLayout implements SignalViewInterface
{
	private int viewIndex = 0;
	View space = null;						// nice big colored bar
	public TextView spacerText = null;		// may be null if not used
	public boolean useText = false;
	
	public SpacerSignalView (Context context, AttributeSet attrs, byte[] fall, int signalIndex)
	{
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		setViewIndex(signalIndex);
		
		if (Utils.bitTest(fall[0], 2))
			useText = true;
		
		int color, height;
		if (Utils.bitTest(fall[0], 0))
			color = Utils.bytesToColor(fall, 1);
		else
			color = UIController.getInstance().getFgColor();
		// fall[4] is a signed offset: 3 gives a 5-pixel bar and, below, 21sp text.
		height = fall[4] + 2;
		
		if (useText)
		{
			spacerText = new TextView(getContext());
			spacerText.setTextSize(18 + fall[4]);		// default text size of 18 plus the size offset
			spacerText.setTextColor(color);
			
			LinearLayout.LayoutParams textLP = new LayoutParams(
					LayoutParams.FILL_PARENT, 
					LayoutParams.WRAP_CONTENT);
			// getStyle returns a copy, so margins follow the global style in force at
			// construction.
			textLP.bottomMargin = RowLayoutDeluxe.getStyle().paddingInner;
			spacerText.setLayoutParams(textLP);
			addView(spacerText);
		}
		
		space = new View(getContext());
		space.setBackgroundColor(color);
		
		LinearLayout.LayoutParams spaceLP  = new LayoutParams(
				LayoutParams.FILL_PARENT, 
				height);
		spaceLP.bottomMargin = RowLayoutDeluxe.getStyle().paddingBelow;
		space.setLayoutParams(spaceLP);
		
		addView(space);
	}
	
	@Override
	public void remove()
	{
		space = null;
		spacerText = null;
		removeAllViews();
	}

	@Override
	public void setViewIndex(int index)
	{
		viewIndex = index;
	}

	@Override
	public void setFVAL(int value)
	{
		// Without a label there is nothing to fill, so no extended request is queued.
		if (useText && value != 0)
			ApplicationController.mPacketHandler.queueReqExtended(viewIndex);
	}

	@Override
	public void setFEXTENDED(byte[] data)
	{
		if (data != null && this.spacerText != null)
			spacerText.setText(new String(data));
	}
}
