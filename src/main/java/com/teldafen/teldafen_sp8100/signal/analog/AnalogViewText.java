/*
 * Analog signal shown as a number: a plain TextView when read-only, or an EditText the user can
 * type in. Device values arrive as formatted strings through setValue. Typed text is committed by
 * handleTextChange on an editor action, Enter or Back, which parses it as a display value and
 * passes it to sendFval(double). A TextWatcher shows the modified style once a value has been
 * received, and a successful commit restores the normal style.
 */
package com.teldafen.teldafen_sp8100.signal.analog;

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

import com.teldafen.teldafen_sp8100.signal.EditTextBackgroundDeluxe;
import com.teldafen.teldafen_sp8100.signal.RowLayoutDeluxe;

/**
 * Handles "textbox" style analog signals
 */

public class AnalogViewText extends AnalogViewBase{

    /**
     * Set by the first setValue, so the initial setText is not shown as a user change.
     */
    private boolean got = false;
    private View valueView;
    public AnalogViewText(Context context, AttributeSet attrs, byte[] preamble, boolean readOnly, int index)
    {
        super(context, attrs, preamble, readOnly, index);

        LinearLayout.LayoutParams params;
        if(readOnly)
        {
            valueView = new TextView(context, attrs);
            params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        else
        {
            valueView = new EditText(context, attrs);

            valueView.setBackgroundDrawable(new EditTextBackgroundDeluxe());

            ((EditText) valueView).addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {
                    if(got)
                    {
                        RowLayoutDeluxe.applyModifiedTextStyle(valueView, style);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int arg1,
                                              int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int arg2, int arg3) {
                }

            });
            params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            // Decimal digits are always allowed; a minus sign only when the preamble marked the
            // signal as signed.
            int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            if(signed == true)
                inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            ((EditText) valueView).setInputType(inputType);
            ((EditText) valueView).setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Any of these IME actions, or an Enter key press, commits the text, hides the
                    // keyboard and consumes the event.
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                            || (actionId == EditorInfo.IME_ACTION_DONE)
                            || (actionId == EditorInfo.IME_ACTION_NEXT)
                            || (actionId == EditorInfo.IME_ACTION_PREVIOUS)
                            || ((event!= null)&&(event.getAction() == KeyEvent.ACTION_DOWN)
                            && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        
                        handleTextChange();

                        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(valueView.getWindowToken(), 0);

                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            });

            }

        RowLayoutDeluxe.applyRightTextStyle(valueView, style);
        valueView.setLayoutParams(params);
        // The same parameters size both the inner view and this container: wrap content when
        // read-only, full width when editable.
        this.setLayoutParams(params);
        super.addView(valueView);
    }

    public void handleTextChange()
    {
        if(valueView instanceof EditText)
        {
            double dval;
            try {
                // Text that does not parse is ignored, so the modified style stays and nothing is
                // sent.
                dval = Double.parseDouble(((EditText) valueView).getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            // sendFval shows the clamped value through setValue, whose setText turns on the
            // modified style; restoring the normal style after it leaves the field unmarked.
            sendFval(dval);
            RowLayoutDeluxe.applyRightTextStyle(valueView, style);
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        // Back closes the keyboard before this view sees it, so the text is committed here first;
        // the event still goes on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //keyboard is hidden; we lose focus
            handleTextChange();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public void setValue(int v, double actual, String str, double percent)
    {
        if(valueView instanceof EditText)
        {
            ((EditText) valueView).setText(str);
        }
        else if(valueView instanceof TextView)
        {
            ((TextView) valueView).setText(str);
        }
        // Set after setText, so on the first call the TextWatcher still sees got false.
        got = true;
    }

    @Override
    public void remove()
    {
        // Drops the value view reference before the base class removes the child views.
        valueView = null;
        super.remove();
    }
}
