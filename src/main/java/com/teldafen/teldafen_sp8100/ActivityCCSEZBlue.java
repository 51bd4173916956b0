package com.teldafen.teldafen_sp8100;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.teldafen.teldafen_sp8100.misc.AuthController;
import com.teldafen.teldafen_sp8100.misc.ImagesCache;
import com.teldafen.teldafen_sp8100.misc.UIController;

/**
 * The main activity of the application.
 */
public class ActivityCCSEZBlue extends AppCompatActivity {
    /*
     * Private Variables
     */
    // Debugging
    private static final String TAG = "ActivityCCSEZBLUE";
    /**
     * Debug switch; nothing in this class reads it.
     */
    private static final boolean D = false;

    // Single time opened instance
    private static boolean once = true;

    // Intent extra carrying the stack trace of a crash
    public static final String EXTRA_EXCEPTION_STRING = "com.teldafen.teldafen_sp8100" +
            ".ActivityEZBlue.EXTRA_EXCEPTION";
    /**
     * Captured in the first onCreate before the replacement handler is installed, so the crash
     * handler can still pass exceptions on to the platform's handler and not to an older
     * instance's.
     */
    private static Thread.UncaughtExceptionHandler androidDefaultUEH;

    /**
     * Called when the activity is first created. This is where you should do all of your normal
     * static set up; create views, bind data to lists, and so on. This method is passed a Bundle
     * object that contains the activity's previous state, if the state was captured. Always
     * followed by onStart().
     *
     * @param savedInstanceState Bundle contains the activity's previous saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call super
        super.onCreate(savedInstanceState);

        // Load & initialize application settings
        ApplicationController.loadSettings(getApplicationContext());

        // Start the image cache, as auto-connect reaches the running screen without the settings
        // screen that starts it too.
        ImagesCache.getInstance().setContext(getApplicationContext());
        ImagesCache.getInstance().initializeCache();

        //----------------
        // Create the exception handler stuff
        //----------------
        if (androidDefaultUEH == null)
            androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        // Setup the default uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            /**
             * Callback invoked when a thread terminates unexpectedly.
             * @param thread the thread that has an uncaught exception
             * @param ex the exception that was thrown
             */
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Get the exception as a string
                String stackTrace = Log.getStackTraceString(ex);
                // Log that we had an uncaught exception
                Log.e("Uncaught Exception", stackTrace);
                // Setup the first intent
                Intent intent = new Intent(getApplicationContext(), ActivityCrash.class);
                // Flags
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Add the last crash
                intent.putExtra(EXTRA_EXCEPTION_STRING, stackTrace);
                // Start the activity
                startActivity(intent);
                // Forward the uncaught exception to the system
                androidDefaultUEH.uncaughtException(thread, ex);
                // Close this activity
                finish();
            }
        });

        //----------------
        // Now set up the layout stuff
        //----------------

        // Setup all of the default views
        setContentView(R.layout.activity_ccsezblue);

        // Get the UI controller instance for global reference.
        ApplicationController.mUIController = UIController.getInstance();

        // Turn on screen stay on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Turn off auto-open keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Called after onCreate(Bundle savedInstanceState) or onRestart() when the activity is becoming
     * visible to the user. Followed by onResume() if the activity invoked from the foreground, or
     * onStop() if it has been hidden.
     */
    @Override
    public void onStart(){
        // Add this activity to the UI controller.
        UIController.getInstance().setActivity(this);

        // Load styles
        ApplicationController.loadBrandingStyles(this);

        // Call super
        super.onStart();
    }

    /**
     * Called after onStart() when the activity is being re-presented to the user.
     */
    @Override
    public synchronized void onResume() {
        // Call super
        super.onResume();
    }

    /**
     * Called when the activity is no longer visible to the user, because another activity has been
     * resumed and this one is being covered.
     */
    @Override
    public void onStop() {
        // First remove this activity from the application
        // Remove the activity from the UI controller.
        UIController.getInstance().removeActivity(this);

        // Call super
        super.onStop();

        // Reloads app onStop.
        final AuthController authController = AuthController.getInstance();

        // Only relaunch when the user holds no auth level and the once flag has been cleared
        // elsewhere. Setting the flag back to true before starting the activity means a second
        // stop in a row does not relaunch again.
        if (authController.getAuthLevel() == 0 && !isOnce()) {
            setOnce(true);

            // Copies the intent that started this activity, so the relaunch gets the same action
            // and extras as the current instance.
            Intent intent = new Intent(getIntent());
            startActivity(intent);
        }
    }

    /**
     * Called when the system is about to start resuming another activity. The method is typically
     * used to commit unsaved changes to persistent data, stop animations and other things that may
     * be consuming CPU.
     */
    @Override
    public void onPause() {
        // Call super
        super.onPause();
    }

    /**
     * Called before the activity is destroyed. This is the final call that the activity will
     * receive. It could be called either because the activity is finishing (someone called
     * finish() on it, or because the system is temporarily destroying this instance of the activity
     * to save space. You can distinguish between these two scenarios with the isFinishing() method.
     */
    @Override
    public void onDestroy() {
        // Call super
        super.onDestroy();
    }

    /**
     * This initializes the options menu for the activity.
     *
     * @param menu The menu to hold the new items.
     * @return Must return true to have the menu displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add items to the action bar if present.
        getMenuInflater().inflate(R.menu.main, menu);

        // We now have a menu to handle events, return true
        return true;
    }

    // Asks for confirmation before leaving for the settings screen
    @Override
    public void onBackPressed() {
        // The positive button does not just dismiss; it leaves for the settings screen and
        // finishes this activity. Cancel has no listener and only closes the dialog.
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Close")
                .setMessage("Close Connection?")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the activity as closed before navigating, the same as the menu
                        // path.
                        startSettingsActivity();
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Handles when the settings button is pressed.
     */
    public void startSettingsActivity() {
        // Mark that this activity was closed
        ApplicationController.mWasClosed = true;

        // Open the settings
        Intent intent = new Intent(this, SettingsActivity.class);
        // Started before finish() so the settings screen is already on its way when this activity
        // leaves the stack.
        startActivity(intent);

        // Finish
        finish();
    }

    /**
     * This handles the selection on the options menu.
     *
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check the menu item selected
        switch (item.getItemId()) {
            // Duplicates startSettingsActivity(); keep both paths in step if the close handling
            // changes.
            case R.id.action_settings:
                // Mark that this activity was closed
                ApplicationController.mWasClosed = true;

                // Open the settings
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);

                // Finish
                finish();

                // Consumes the event so no other handler also acts on the settings item.
                return true;
        }
        // Any other item is not consumed here, and super is not called.
        return false;
    }

    /**
     * The flag is static, so it is shared by every instance of this activity in the process and is
     * reset only when the process restarts.
     */
    public static boolean isOnce() {
        return once;
    }

    /**
     * Writes the static field, not an instance field; the parameter shadows it, so the class name
     * qualifier is needed.
     */
    public static void setOnce(boolean once) {
        ActivityCCSEZBlue.once = once;
    }
}
