/*
 * Builds one row for an analog signal. The first configuration byte picks which analog view is
 * created, and later values, extended data and removal are all passed on to that one view. Most
 * types are placed as the row's right view. The gauge instead removes the left column and sits
 * centred in its own full-width layout, with the signal name as its title.
 */
package com.teldafen.teldafen_sp8100.signal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.teldafen.teldafen_sp8100.misc.AuthController;
import com.teldafen.teldafen_sp8100.signal.analog.AnalogViewBase;
import com.teldafen.teldafen_sp8100.signal.analog.AnalogViewGasGauge;
import com.teldafen.teldafen_sp8100.signal.analog.AnalogViewSlider;
import com.teldafen.teldafen_sp8100.signal.analog.AnalogViewSpinner;
import com.teldafen.teldafen_sp8100.signal.analog.AnalogViewText;

public class AnalogSignal extends RowLayoutDeluxe implements SignalViewInterface {
	/**
	 * Every method below calls through this view, so it stays non-null from the constructor until
	 * remove() clears it.
	 */
	private AnalogViewBase view = null;

	private final static int ANALOG_TYPE_SLIDER = 0;
	private final static int ANALOG_TYPE_STR = 1;
	private final static int ANALOG_TYPE_SLIDER_RW = 2;
	private final static int ANALOG_TYPE_STR_RW = 3;
	private final static int ANALOG_TYPE_GAUGE = 4;
	private final static int ANALOG_TYPE_SPINNER = 5;

	public AnalogSignal(Context context, AttributeSet attrs, String name, byte[] fconfig, int viewIndex) {
		super(context, attrs, name);

		boolean addViewToRow = false;

		// The type byte means fconfig needs at least one byte. The whole array is then handed to
		// the chosen view to parse.
		byte analogType = fconfig[0];

		switch (analogType) {
		case ANALOG_TYPE_SPINNER:
			view = new AnalogViewSpinner(context, attrs, fconfig, AuthController.getInstance().getReadOnly(), viewIndex);
			addViewToRow = true;
			break;
		case ANALOG_TYPE_SLIDER:
			// The plain slider is forced read-only, while the RW slider, spinner and RW text views
			// take their read-only flag from AuthController.
			view = new AnalogViewSlider(context, attrs, fconfig, true, viewIndex);
			addViewToRow = true;
			break;
		case ANALOG_TYPE_SLIDER_RW:
			view = new AnalogViewSlider(context, attrs, fconfig, AuthController.getInstance().getReadOnly(), viewIndex);
			addViewToRow = true;
			break;
		case ANALOG_TYPE_STR_RW:
			view = new AnalogViewText(context, attrs, fconfig, AuthController.getInstance().getReadOnly(), viewIndex);
			addViewToRow = true;
			break;
		case ANALOG_TYPE_GAUGE:
			// gauge

			LinearLayout ll = new LinearLayout(context, attrs);

			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			ll.setGravity(Gravity.CENTER);

			view = new AnalogViewGasGauge(context, attrs, fconfig, true, viewIndex);

			((AnalogViewGasGauge) view).setTitle(name);

			// The gauge draws the name itself, so the left name column is dropped.
			super.removeLeftColumn();
			ll.addView(view);
			super.setRightView(ll);

			break;

		// Any other type byte, including 1, falls back to a read-only text view.
		default:
			view = new AnalogViewText(context, attrs, fconfig, true, viewIndex);
			addViewToRow = true;
			break;
		}

		if (addViewToRow)
			super.setRightView(view);
	}

	@Override
	@Deprecated
	public void setViewIndex(int viewIndex) {
		view.setViewIndex(viewIndex);
	}

	@Override
	public void setFVAL(int fval) {
		view.setFVAL(fval);
	}

	@Override
	public void setFEXTENDED(byte[] fext) {
		view.setFEXTENDED(fext);
	}

	@Override
	public void remove() {
		view.remove();
		view.removeAllViews();
		view = null;

		super.remove();
	}

	public boolean getNeedsFext() {
		return view.getNeedsFext();
	}
}
