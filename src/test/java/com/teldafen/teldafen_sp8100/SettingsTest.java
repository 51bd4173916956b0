package com.teldafen.teldafen_sp8100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldafen.teldafen_sp8100.bluetooth.DeviceListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen and the help screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHarness h;
    /**
     * The Robolectric application context is used for preferences and for building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        h = AppHarness.withStandIn(StartTest.FIELDS);
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    private SettingsActivity openSettings() {
        return AppHarness.launchNext(AppHarness.launch(), SettingsActivity.class);
    }

    @Test
    public void settingsScreenShowsLogoAndCopyrightAndOpensScanAndHelp() {
        // commit writes synchronously, so the logo preferences are in place before the settings
        // screen reads them while it is created.
        app.getSharedPreferences(SettingsActivity.LOGO_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(SettingsActivity.PRELOADED_LOGO, true).putString(SettingsActivity.LOGO_URL, "circle.png").commit();
        SettingsActivity settings = openSettings();
        ImageView logo = (ImageView) settings.findViewById(R.id.logo_image);
        // sameAs compares pixels, so the logo must be the bundled circle drawable decoded at the
        // same scale.
        assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(settings.getResources(), R.drawable.circle)));

        TextView copyright = (TextView) settings.findViewById(R.id.copyright_info);
        assertTrue(copyright.getText().toString().endsWith("Copyright \u00a9 2020 Teldafen"));
        // The default text carries exactly one link span, and the first span holds the default
        // site address.
        URLSpan[] links = ((Spanned) copyright.getText()).getSpans(0, copyright.length(), URLSpan.class);
        assertEquals("https://www.teldafen.com", links[0].getURL());
        // A second, different company is added with its own link; the same name is not repeated.
        SettingsActivity.makeCopyrightString(copyright, "A", "", "B", "http://b");
        // The first company has an empty link, so the only span left belongs to the second
        // company.
        assertTrue(copyright.getText().toString().endsWith(" A and B"));
        links = ((Spanned) copyright.getText()).getSpans(0, copyright.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://b", links[0].getURL());
        // Passing the same name twice gives one name, not "A and A".
        SettingsActivity.makeCopyrightString(copyright, "A", "", "A", "");
        assertTrue(copyright.getText().toString().endsWith("2020 A"));

        // The scan preference starts the device list activity.
        AppHarness.clickPreference(settings, "scan");
        assertEquals(DeviceListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The help screen keeps its framework section while R.integer.framework_help is 1.
        AppHarness.clickPreference(settings, "apphelp");
        // launchNext fails unless the next activity started from settings is Help.
        Help help = AppHarness.launchNext(settings, Help.class);
        // With the real resource value of 1, the framework container holds one section.
        assertEquals(1, ((ViewGroup) help.findViewById(R.id.framework_help_container)).getChildCount());
        assertTrue(((TextView) help.findViewById(R.id.copyright_info)).getText().toString().contains("Teldafen"));
        // Launched straight from an intent so that only the wrapped resources differ from the run
        // above.
        help = AppHarness.launch(NoFrameworkHelp.class, new Intent(app, NoFrameworkHelp.class));
        assertEquals(0, ((ViewGroup) help.findViewById(R.id.framework_help_container)).getChildCount());
    }

    /** Help as built with R.integer.framework_help set to 0. */
    public static class NoFrameworkHelp extends Help {
        /**
         * Built once and cached, so every getResources call returns the same wrapped instance.
         */
        private Resources res;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            if (res == null)
                res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public int getInteger(int id) {
                        return id == R.integer.framework_help ? 0 : super.getInteger(id);
                    }
                };
            return res;
        }
    }

    @Test
    public void orientationToggleLeEntryAndBack() {
        SettingsActivity settings = openSettings();
        Preference orientation = AppHarness.settingsFragment(settings).findPreference("orientation");
        // The title shows the current mode, portrait at the start.
        assertEquals("Orientation: Portrait", orientation.getTitle().toString());
        AppHarness.clickPreference(settings, "orientation");
        // The first click switches to landscape and stores 0 under the orientation key; the second
        // click stores 1 and returns to portrait.
        assertEquals(ApplicationController.ORIENTATION_LANDSCAPE, ApplicationController.orientation);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("orientation", -1));
        assertEquals("Orientation: Landscape", orientation.getTitle().toString());
        // 0 is Android's landscape screen orientation, so the setting is applied to the activity
        // at once.
        assertEquals(0, settings.getRequestedOrientation());
        AppHarness.clickPreference(settings, "orientation");
        assertEquals(ApplicationController.ORIENTATION_PORTRAIT, ApplicationController.orientation);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("orientation", -1));
        assertEquals("Orientation: Portrait", orientation.getTitle().toString());

        Preference le = AppHarness.settingsFragment(settings).findPreference("scanLE");
        // Without the BLE system feature, the LE preference is shown disabled with the
        // scanConnectLEna title.
        assertFalse(le.isEnabled());
        assertEquals(settings.getString(R.string.scanConnectLEna), le.getTitle().toString());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A new settings screen is needed because the feature is checked when the preference list
        // is built; with BLE present, the LE entry is removed.
        SettingsActivity withLe = AppHarness.launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertNull(AppHarness.settingsFragment(withLe).findPreference("scanLE"));

        // Only the dialog is checked: its Exit button ends the process.
        withLe.onBackPressed();
        // The back press on settings asks for confirmation before leaving the app.
        assertEquals("Exit SP8100?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsScreenRecreatedAfterRotationKeepsItsToggle() {
        // The main activity is launched first so app state is set up, then settings is built
        // directly and recreated as after a rotation.
        AppHarness.launch();
        ActivityController<SettingsActivity> rotated = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        rotated.recreate();
        AppHarness.clickPreference(rotated.get(), "orientation");
        // The toggle on the recreated instance still works and applies landscape to that instance.
        assertEquals(ApplicationController.ORIENTATION_LANDSCAPE, rotated.get().getRequestedOrientation());
    }
}
