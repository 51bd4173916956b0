package com.teldafen.teldafen_sp8100.signal;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.misc.AuthController;
import com.teldafen.teldafen_sp8100.misc.Utils;

import java.util.Arrays;

/** displays an editable or read-only row of text for the signal areas. With index 0 it can also set the app title.
 * When the user finishes editing an editable text field, it sends a Packet Layer UPEXT request
 */

public class StringSignalView extends RowLayoutDeluxe implements SignalViewInterface
{
	private int viewIndex = 0;								// index of this view on the block, used to set the title and send UPEXTs
	
	private static final boolean D = false;
	private static final String TAG = "StringSignalView";

	/** default text size (sp units */
	public static final int DEFAULT_TEXT_SIZE = 18;
	
	/**
	 * main text text field
	 * 
	 * This is only an EditText when the text is editable, for memory efficiency
	 */
	private View text;
	
	/** constructor with a label (or blank label), for a text field (or just text if not editable or if no data is specified */
	public StringSignalView (Context context, AttributeSet attrs, String name, byte[] fall) 
	{
		super(context, attrs, name);
		
		// The field is editable only when flag bit 1 is set and the app is not read-only.
		// Otherwise a plain TextView is used.
		if (fall != null && Utils.bitTest(fall[0], 1) && !AuthController.getInstance().getReadOnly())
		{
			text = new EditText(context, attrs);
			text.setBackgroundDrawable(new EditTextBackgroundDeluxe());
			
			TextView.OnEditorActionListener teal = new TextView.OnEditorActionListener()		// told that the text is done editing
			{
				@Override
				public boolean onEditorAction(TextView tv, int nextActionId, KeyEvent keyEvent)
				{
					
					if (nextActionId == EditorInfo.IME_ACTION_DONE || nextActionId == EditorInfo.IME_ACTION_NEXT ||
						nextActionId == EditorInfo.IME_ACTION_SEARCH || nextActionId == EditorInfo.IME_ACTION_PREVIOUS ||
						(keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					{
						// Shift with Enter is passed on rather than treated as a submit.
						if (keyEvent != null && keyEvent.isShiftPressed())
							return false; 
						else 
						{
							handleTextChange();
							((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(text.getWindowToken(), 0);
							return true;
						}
					}
				    return false;
				}
			};
			((EditText) text).setOnEditorActionListener(teal);
			((EditText) text).setInputType(InputType.TYPE_CLASS_TEXT);
			
			// change text until the user presses done, not on every keypress
			((EditText) text).setImeActionLabel("Done", KeyEvent.KEYCODE_ENTER);	
			
			TextWatcher textWatcher = new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable arg0)
				{
					// highlight text if it has changed
					RowLayoutDeluxe.applyModifiedTextStyle(text, currStyle);
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			};
			((EditText) text).addTextChangedListener(textWatcher); 
			
			LinearLayout.LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(lparams);
		}
		else			// don't give signal the ability to edit the text
		{
			text = new TextView(context, attrs);
		}

		// tell RowLayoutDeluxe to use this as the right column
		super.setRightView(text);	
		
		// use raw colors and size from the data array for this row's text
		if (fall != null)
		{
			int flag = fall[0];
			int fontSize = fall[4];

			// The color bytes and the size offset in fall replace the style set by setRightView
			// for this row.
			if (Utils.bitTest(flag, 0))
				((TextView) text).setTextColor(Utils.bytesToColor(fall, 1));
			((TextView) text).setTextSize(fontSize + DEFAULT_TEXT_SIZE);
		}
	}


	/**
	 * When called, sends a UPEXT packet with our view index and the string in EditText
	 */
	public void handleTextChange() 
	{
		if (text instanceof EditText)
		{
			String s = ((EditText) text).getText().toString();
			
			// Layout: a two-byte little-endian view index, one byte per character, then a 0
			// terminator. Example: "ab" at index 3 gives 03 00 61 62 00.
			byte[] array = new byte[s.length() + 3]; 	// space for views index, s, and null byte
			array[0] = Utils.intToByte(viewIndex);
			array[1] = Utils.intToByte(viewIndex >> 8);
			
			int ptr;
			// Each char is cast to a byte, so only the low 8 bits of each character are kept.
			for (ptr = 0; ptr < s.length(); ptr++)
				array[ptr + 2] = (byte)s.charAt(ptr);
			
			array[ptr + 2] = 0;
			ApplicationController.mPacketHandler.queueReqUpext(array);

			// remove HIGHLIGHT
			RowLayoutDeluxe.applyRightTextStyle(text, currStyle);
		}
	}
	
	@Override
	public boolean dispatchKeyEventPreIme (KeyEvent e)
	{
		// Pressing Back commits the edit as well, so closing the keyboard that way still sends the
		// text.
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN)
		{
			handleTextChange();
		}

	    return super.dispatchKeyEventPreIme(e);
	}
	
	/**
	 * Receives data from an extended static packet from the slave
	 */
	@Override
	public void setFEXTENDED (byte[] data)
	{
		// truncate data at trailing null byte
		for (int x = 0; x < data.length; x++)
		{
			if (data[x] == 0)
			{
				data = Arrays.copyOf (data, x);
				break;
			}
		}
		
		String s = new String(data);
		if (text instanceof EditText)
		{
			((EditText) text).setText(s);
			RowLayoutDeluxe.applyRightTextStyle(text, currStyle);
		}
		else if (text instanceof TextView)
			((TextView) text).setText (s);
	}
	
	@Override
	public void setViewIndex (int i)
	{
		viewIndex = i;
	}
	
	public void setTitle (String title)
	{
		if (viewIndex == 0)
			ApplicationController.mUIController.setAppTitle(title);
	}
	
	/* when bit 0 of the fval is set, request this view's extended data */
	@Override
	public void setFVAL(int fval)
	{
		if (Utils.bitTest(fval, 0))
			ApplicationController.mPacketHandler.queueReqExtended(viewIndex);
	}
	/** releases the text view reference and the row's views
	 */
	@Override
	public void remove()
	{
		text = null;
		super.remove();	
	}
}
