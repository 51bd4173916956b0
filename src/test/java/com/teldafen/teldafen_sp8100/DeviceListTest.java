/*
 * Tests the device list screen. It lists paired devices and devices found in a scan, and hands the
 * tapped address back to the settings screen. The tests cover the full path from the launcher to
 * the running screen, a scan that goes on after the location settings check fails, and the
 * placeholder rows shown when nothing qualifies. Preferences such as "restartBT" and "auto" are
 * written and loaded with loadSettings before launch, because they choose which branch the list
 * screen takes.
 */
package com.teldafen.teldafen_sp8100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.teldafen.teldafen_sp8100.bluetooth.DeviceListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;

/** Picking a device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private AppHarness h;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        h = AppHarness.withStandIn(StartTest.FIELDS);
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    /**
     * Each row is a String, "name\naddress" for a device or a placeholder text.
     */
    private static String row(ListView list, int i) {
        return (String) list.getAdapter().getItem(i);
    }

    /**
     * The row position is passed as the item id as well.
     */
    private static void tap(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void scanListsPairedAndFoundDevicesAndATapConnects() {
        // With auto-connect on, the pick is saved as the last device; this is checked at the end.
        prefs.edit().putBoolean("auto", true).commit();
        shadowOf(h.device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        ActivityCCSEZBlue first = AppHarness.launch();
        SettingsActivity settings = AppHarness.launchNext(first, SettingsActivity.class);
        AppHarness.cover(first);
        AppHarness.clickPreference(settings, "scan");
        Intent scan = shadowOf(settings).peekNextStartedActivity();
        DeviceListActivity list = AppHarness.launchNext(settings, DeviceListActivity.class);
        AppHarness.cover(settings);
        ListView paired = (ListView) list.findViewById(R.id.paired_devices);
        assertEquals(1, paired.getAdapter().getCount());
        assertEquals("SP8100\n" + AppHarness.ADDRESS, row(paired, 0));

        // The location dialog closes; the scan power-cycles Bluetooth, then discovers.
        list.onActivityResult(100, Activity.RESULT_OK, null);
        // With "restartBT" left at its default, the location result makes the scan turn Bluetooth
        // off first.
        assertFalse(h.adapter.isEnabled());
        AppHarness.completeBluetoothRestart();
        assertTrue(h.adapter.isDiscovering());
        BluetoothDevice found = h.adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(found).setName("SP8100-B");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The already-paired device is found again, but it is not added to the new-devices list,
        // so that list keeps one row.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, h.device));
        AppHarness.idleFor(0);
        ListView news = (ListView) list.findViewById(R.id.new_devices);
        assertEquals(1, news.getAdapter().getCount());
        assertEquals("SP8100-B\n00:11:22:33:44:77", row(news, 0));

        tap(news, 0);
        assertTrue(list.isFinishing());
        // Tapping a found row stops discovery and finishes with RESULT_OK and that row's address
        // as the result.
        assertFalse(h.adapter.isDiscovering());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("00:11:22:33:44:77", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        AppHarness.close(list);

        // The settings screen connects to it and, with auto-connect on, saves it.
        AppHarness.returnTo(settings, scan, list);
        assertEquals("00:11:22:33:44:77", prefs.getString("lastConnected", null));
        assertEquals("SP8100-B", prefs.getString("lastConnectedName", null));
        assertEquals("0", prefs.getString("lastConnectedType", null));
        assertTrue(AppHarness.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 10000));
        assertEquals(ActivityCCSEZBlue.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** A device whose location setting can't be turned on from the app. */
    @Implements(SettingsClient.class)
    public static class LocationUnavailable {
        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
    }

    @Test
    @Config(shadows = LocationUnavailable.class, instrumentedPackages = "com.google.android.gms.location")
    public void scanGoesOnWhenLocationCannotBeTurnedOn() {
        // With the Bluetooth restart off, discovery can start right after the failed check, with
        // no broadcasts to send.
        prefs.edit().putBoolean("restartBT", false).commit();
        ApplicationController.loadSettings(app);
        // The list screen is launched on its own, without the launcher and settings screens before
        // it.
        AppHarness.launch(DeviceListActivity.class, new Intent(app, DeviceListActivity.class));
        AppHarness.idleFor(0);
        assertTrue(h.adapter.isDiscovering());
    }

    @Test
    public void placeholderRowsWhenNothingFitsOrIsFound() {
        // The only paired device advertises a UUID other than the serial one, so it is left out
        // and the placeholder row stands alone.
        BluetoothDevice headset = h.adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        shadowOf(headset).setUuids(new ParcelUuid[]{ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB")});
        shadowOf(h.adapter).setBondedDevices(Collections.singleton(headset));
        prefs.edit().putBoolean("restartBT", false).commit();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ApplicationController.loadSettings(app);
        DeviceListActivity list = AppHarness.launch(DeviceListActivity.class, new Intent(app, DeviceListActivity.class));
        ListView paired = (ListView) list.findViewById(R.id.paired_devices);
        assertEquals(1, paired.getAdapter().getCount());
        assertEquals(list.getString(R.string.none_paired), row(paired, 0));

        // Without the Bluetooth restart the scan goes on at once, to the permission request.
        list.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertTrue(h.adapter.isEnabled());
        // The request code is read back from the permission request the screen made, so the result
        // matches it.
        int code = shadowOf(list).getLastRequestedPermission().requestCode;
        list.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied permission leads to no discovery, and the new-devices list shows only its
        // placeholder.
        ListView news = (ListView) list.findViewById(R.id.new_devices);
        assertEquals(1, news.getAdapter().getCount());
        assertEquals(list.getString(R.string.none_found), row(news, 0));
        assertEquals(list.getString(R.string.select_device), list.getTitle().toString());

        // Placeholder rows are not devices: tapping them neither finishes the screen nor sets a
        // result.
        tap(paired, 0);
        tap(news, 0);
        assertFalse(list.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }
}
