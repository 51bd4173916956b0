package com.teldafen.teldafen_sp8100;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the stack trace of a crash.
 */
public class ActivityCrash extends AppCompatActivity {
    /**
     * Default onCreate
     *
     * @param savedInstanceState Bundle contains the activity's previous saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call super
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.activity_crash);

        // Now the user facing components
        Intent intent = getIntent();
        // May be null if the layout lacks this id; every setText below checks for that.
        TextView tv = (TextView) findViewById(R.id.tv_crash_main);
        // Tracks whether a stack trace was shown, so the fallback text is used for a missing
        // intent and a missing extra alike.
        boolean mLoaded = false;
        // Load the exception if possible
        if (intent != null) {
            // Null when the activity was opened without the crash handler's extra.
            String exception = intent.getStringExtra(ActivityCCSEZBlue.EXTRA_EXCEPTION_STRING);
            // Is the exception not null?
            if (exception != null && tv != null) {
                // Set it
                tv.setText(exception);
                mLoaded = true;
            }
        }
        // Fallback when no stack trace reached this screen.
        if (!mLoaded && tv != null) {
            tv.setText("Error!");
        }

    }

    /**
     * The settings item is consumed and does nothing on this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
