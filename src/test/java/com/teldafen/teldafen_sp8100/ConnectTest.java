package com.teldafen.teldafen_sp8100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** Connecting, and the menu and back on the running screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private AppHarness h;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.withStandIn(StartTest.FIELDS);
        socket = h.device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so a second call sees the
     * next start or null. That is why an assertNull after an earlier check means nothing new was
     * started.
     */
    private static String started(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void autoConnectOnStartOpensRunningScreen() {
        AppHarness.saveDevice();
        // Held until the start is done, so the launcher does not also load the screen itself.
        shadowOf(socket).blockConnect();
        ActivityCCSEZBlue first = AppHarness.launch();
        // While the socket is held, the service reports state 2; once the connect goes through, it
        // reports 3.
        assertEquals(2, ApplicationController.mConnectionService.getState());
        shadowOf(socket).unblockConnect();
        assertTrue(AppHarness.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null, 10000));
        assertEquals(ActivityCCSEZBlue.class.getName(), started(first));
        assertEquals(3, ApplicationController.mConnectionService.getState());
    }

    @Test
    public void connectingDialogCancelStopsAndNoRunningScreen() {
        // Holding the connect keeps the "Connecting..." progress dialog up long enough for the
        // test to cancel it.
        shadowOf(socket).blockConnect();
        SettingsActivity settings = AppHarness.launchNext(AppHarness.launch(), SettingsActivity.class);
        h.pickDevice(settings);
        // idleFor(0) still runs the main looper at least once, because waitFor idles before it
        // checks the timeout.
        AppHarness.idleFor(0);
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        assertEquals("Connecting...", shadowOf(connecting).getMessage().toString());
        connecting.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idleFor(0);
        // Cancelling puts the service back to state 0 before the socket is ever released.
        assertEquals(0, ApplicationController.mConnectionService.getState());
        shadowOf(socket).unblockConnect();
        // Once released, the late connect gets a second to finish. It must neither start the
        // running screen nor change the state.
        AppHarness.idleFor(1000);
        assertFalse(connecting.isShowing());
        assertNull(started(settings));
        assertEquals(0, ApplicationController.mConnectionService.getState());
    }

    @Test
    public void failedAutoConnectForgetsDeviceAndLeadsToSettings() throws Exception {
        AppHarness.saveDevice();
        socket.close(); // the device refuses
        ActivityCCSEZBlue first = AppHarness.launch();
        assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getString(R.string.conFailTitle), shadowOf(failed).getTitle().toString());
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing()); // "Connecting..." is gone
        assertFalse(prefs.contains("lastConnected"));
        assertFalse(prefs.contains("lastConnectedType"));
        assertFalse(prefs.contains("lastConnectedName"));
        // A failed auto-connect removes the three saved device keys but keeps the auto flag as it
        // was.
        assertTrue(prefs.getBoolean("auto", false));
        assertNull(started(first));
        // The neutral button on the failure dialog is what leads on to the settings screen.
        failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHarness.idleFor(0);
        assertEquals(SettingsActivity.class.getName(), started(first));
    }

    @Test
    public void failedPickShowsConnectionFailedOnSettings() throws Exception {
        socket.close(); // the device refuses
        SettingsActivity settings = AppHarness.launchNext(AppHarness.launch(), SettingsActivity.class);
        h.pickDevice(settings);
        assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.conFailTitle), shadowOf(failed).getTitle().toString());
        assertFalse(prefs.contains("lastConnected"));
        failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHarness.idleFor(0);
        assertEquals(SettingsActivity.class.getName(), started(settings));
        // A fresh settings screen is started on top, while the one that did the pick stays open.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void pickWithBrandedRunScreenTitleReachesRunningScreen() {
        SettingsActivity settings = AppHarness.launchNext(AppHarness.launch(), SettingsActivity.class);
        // As loadBrandingStyles records it when the branding resource is on.
        ApplicationController.useBrandedRunScreenTitle = true;
        h.pickDevice(settings);
        AppHarness.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 5000);
        ActivityCCSEZBlue running = AppHarness.launchNext(settings, ActivityCCSEZBlue.class);
        // The flag is set again after the launch, so the refresh below reads it as true whatever
        // the start did with it.
        ApplicationController.useBrandedRunScreenTitle = true;
        // As the status refresh after each connection change applies it.
        ApplicationController.mUIController.refreshStatus();
        h.running = running;
        h.waitForFields();
        assertEquals(running.getString(R.string.branded_runScreenTitle), running.getSupportActionBar().getTitle().toString());

        // With no screen left, the connection's end still refreshes the status.
        AppHarness.close(running);
        // No activity is open at this point. Stopping the service must still bring it to state 0
        // without a screen to update.
        ApplicationController.mConnectionService.stop();
        AppHarness.idleFor(0);
        assertEquals(0, ApplicationController.mConnectionService.getState());
    }

    @Test
    public void runningScreenMenuAndBackGoToSettings() {
        ActivityCCSEZBlue running = h.startAndConnect();
        assertTrue(shadowOf(running).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), started(running));
        // The settings menu item both starts the settings screen and finishes the running one,
        // marking the connection as closed.
        assertTrue(running.isFinishing());
        assertTrue(ApplicationController.mWasClosed);

        // The flag is cleared, so the back-button path below has to set it again by itself.
        ApplicationController.mWasClosed = false;
        running.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close Connection?", shadowOf(close).getMessage().toString());
        close.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleFor(0);
        assertEquals(SettingsActivity.class.getName(), started(running));
        assertTrue(ApplicationController.mWasClosed);
    }
}
