package com.teldafen.teldafen_sp8100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.teldafen.teldafen_sp8100.misc.UIController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Start, the crash screen and branding. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String FIELDS = "config\nfield string 00 00 00 00 00 00 00 00 0 \"\" \"T\\0\"\n";
    private AppHarness h;
    private Thread.UncaughtExceptionHandler saved;

    @Before
    public void setUp() throws Exception {
        // Saved before the harness and the activity can replace the handler.
        saved = Thread.getDefaultUncaughtExceptionHandler();
        h = AppHarness.withStandIn(FIELDS);
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
        // Restored after stop so the next test starts with the handler it had before.
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void startShowsRunningScreenAndOpensSettingsWhenNothingToAutoConnect() {
        ActivityCCSEZBlue first = AppHarness.launch();
        // The running screen hosts its fragment in the scroll view parent container.
        assertTrue(first.getSupportFragmentManager().findFragmentById(R.id.main_layout_scrollview_parent) instanceof FragmentCCSEZBlue);
        assertTrue(ApplicationController.settings != null);
        // With no device set to auto-connect, settings must be the next activity started.
        AppHarness.launchNext(first, SettingsActivity.class);
    }

    @Test
    public void noAdapterToastsAndFinishes() {
        // The adapter reports that Bluetooth is unsupported, so the activity shows the noBT toast
        // and finishes in onCreate.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Android skips onStart of an activity finished in onCreate; setup() would not.
        Activity a = Robolectric.buildActivity(ActivityCCSEZBlue.class).create().get();
        assertEquals(a.getString(R.string.noBT), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // A disabled adapter makes the launch request the enable action.
        shadowOf(h.adapter).setEnabled(false);
        ActivityCCSEZBlue refused = AppHarness.launch();
        Intent ask = shadowOf(refused).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Refusing the request leaves the app with a toast and finishes the screen.
        shadowOf(refused).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(refused.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        ActivityCCSEZBlue accepted = AppHarness.launch();
        ask = shadowOf(accepted).getNextStartedActivity();
        // The adapter is switched on before the OK result arrives, so the activity finds it
        // enabled when it handles the result.
        shadowOf(h.adapter).setEnabled(true);
        shadowOf(accepted).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(!accepted.isFinishing());
        // After the user accepts, startup goes on to settings as in the first test.
        AppHarness.launchNext(accepted, SettingsActivity.class);
    }

    @Test
    public void uncaughtExceptionShowsItsStackTrace() {
        List<Throwable> forwarded = new ArrayList<>();
        // Records whatever the app's handler passes down the chain.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
        // Started again (as after a rotation): the old screen's handler is out of the chain.
        ActivityCCSEZBlue old = AppHarness.launch();
        AppHarness.close(old);
        ActivityCCSEZBlue first = AppHarness.launch();
        RuntimeException boom = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        // Exactly one forward shows the closed screen's handler did not also handle the exception.
        assertEquals(1, forwarded.size());
        assertEquals(boom, forwarded.get(0));
        // Only the current screen finishes; the closed one is left as it was.
        assertTrue(first.isFinishing());
        assertFalse(old.isFinishing());
        ActivityCrash crash = AppHarness.launchNext(first, ActivityCrash.class);
        String shown = ((TextView) crash.findViewById(R.id.tv_crash_main)).getText().toString();
        assertTrue(shown.contains("RuntimeException: boom"));
        // The trace includes this method because the exception was created here.
        assertTrue(shown.contains("uncaughtExceptionShowsItsStackTrace"));

        // Without an exception in its intent, the crash screen falls back to a fixed message.
        crash = AppHarness.launch(ActivityCrash.class, new Intent(RuntimeEnvironment.getApplication(), ActivityCrash.class));
        assertEquals("Error!", ((TextView) crash.findViewById(R.id.tv_crash_main)).getText().toString());
    }

    @Test
    public void brandingSwitchesTitleLogoAndHiddenFields() {
        ActivityCCSEZBlue first = AppHarness.launch();
        // Every branding switch is off by default.
        assertFalse(ApplicationController.useBrandedButton || ApplicationController.useBrandedButtonExtra
                || ApplicationController.useBrandedBackground || ApplicationController.useBrandedRowColors
                || ApplicationController.useBrandedRunScreenTitle || ApplicationController.useBrandedRunScreenActionBarLogo
                || ApplicationController.useBrandedHiddenFields);
        UIController ui = UIController.getInstance();
        ActionBar bar = first.getSupportActionBar();
        ui.setAppTitle("Panel");
        // With branding off, the title is used as given.
        assertEquals("Panel", bar.getTitle().toString());
        ApplicationController.useBrandedRunScreenTitle = true;
        ApplicationController.useBrandedRunScreenActionBarLogo = true;
        ui.setAppTitle("Panel");
        // With the branded title on, the resource string replaces the given title, and the logo
        // goes into a custom action bar view.
        assertEquals(first.getString(R.string.branded_runScreenTitle), bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        assertTrue(bar.getCustomView() instanceof ImageView);
        // Reloading the styles resets the switches from the app's own settings, which turns the
        // branded title off again.
        ApplicationController.loadBrandingStyles(first);
        assertFalse(ApplicationController.useBrandedRunScreenTitle);

        // (screen key, field) pairs: field 2 on screen 0 is left out of the running screen.
        ui.setHiddenFields(new int[]{0, 2});
        // Field 1 is shown and field 2 matches the hidden pair, so only one row view is added.
        ui.createSignal(1, (byte) 1, new byte[8], "A\0".getBytes());
        ui.createSignal(2, (byte) 1, new byte[8], "B\0".getBytes());
        assertEquals(1, ((ViewGroup) first.findViewById(R.id.in)).getChildCount());
        // The array still grows to slot 2 (indices 0 to 2), so a hidden field keeps its slot and
        // only its view is left out.
        assertEquals(3, ui.signalArray.size());
        ui.setScreenKey(1);
        // Under screen key 1 the pair (0, 2) no longer matches, so field 2 is not hidden.
        assertFalse(ui.shouldHideField(2));
    }
}
