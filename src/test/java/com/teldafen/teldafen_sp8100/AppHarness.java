package com.teldafen.teldafen_sp8100;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;


import com.teldafen.teldafen_sp8100.bluetooth.DeviceListActivity;
import com.teldafen.teldafen_sp8100.misc.AuthController;
import com.teldafen.teldafen_sp8100.misc.ImagesCache;
import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.packet.BluetoothPacketHandler;
import com.teldafen.teldafen_sp8100.stub.StandInSP8100;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests and the start example: a fresh process state for each run,
 * Bluetooth on with the stand-in SP8100 paired, the activities that the app starts launched in
 * turn, and the user's steps from the settings screen to the running screen.
 */
public class AppHarness {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final Path EXAMPLE_FIELDS = Paths.get("stubs/sp8100/example-fields.txt");

    public BluetoothAdapter adapter;
    public BluetoothDevice device;
    public StandInSP8100 standIn;
    public ActivityCCSEZBlue running;

    /** Robolectric keeps the app's static fields from one test to the next: start them anew. */
    public static void resetApp() throws Exception {
        if (ApplicationController.mConnectionService != null)
            ApplicationController.mConnectionService.stop();
        // The app's screen-loading threads end once the connection is gone; their last posts
        // then land in this test's main looper, not the next one's.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith(BluetoothPacketHandler.class.getName() + "$")
                    && !(t instanceof BluetoothPacketHandler.PollThread))
                t.join(5000);
        if (BluetoothPacketHandler.mPollThread != null)
            BluetoothPacketHandler.mPollThread.cancel(true);
        BluetoothPacketHandler.mPollThread = null;
        setStatic(BluetoothPacketHandler.class, "instance", null);
        setStatic(UIController.class, "singleton", null);
        setStatic(AuthController.class, "instance", null);
        setStatic(ImagesCache.class, "cache", null);
        ApplicationController.mPacketHandler = BluetoothPacketHandler.getInstance();
        ApplicationController.mConnectionService = null;
        ApplicationController.mConnectionAdapter = null;
        ApplicationController.mFragment = null;
        ApplicationController.mUIController = null;
        ApplicationController.settings = null;
        ApplicationController.mWasClosed = false;
        ApplicationController.mConnectedDeviceName = null;
        UIController.fieldsAdded = 0;
        UIController.initString = true;
        ActivityCCSEZBlue.setOnce(true);
        setStatic(ActivityCCSEZBlue.class, "androidDefaultUEH", null);
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Bluetooth on, the stand-in paired as "SP8100", serving the given field file. */
    public static AppHarness withStandIn(String fieldFile) throws Exception {
        resetApp();
        AppHarness h = new AppHarness();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        h.adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(h.adapter).setEnabled(true);
        h.device = h.adapter.getRemoteDevice(ADDRESS);
        shadowOf(h.device).setName("SP8100");
        shadowOf(h.device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(h.device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(h.device);
        shadowOf(h.adapter).setBondedDevices(bonded);
        h.standIn = fieldFile.contains("\n")
                ? StandInSP8100.load(new StringReader(fieldFile))
                : StandInSP8100.load(Files.exists(Paths.get(fieldFile)) ? Paths.get(fieldFile) : EXAMPLE_FIELDS);
        h.standIn.attach(h.device);
        return h;
    }

    public static AppHarness withExample() throws Exception {
        return withStandIn(EXAMPLE_FIELDS.toString());
    }

    public void stop() throws Exception {
        resetApp();
        controllers.clear();
        if (standIn != null)
            standIn.stop();
    }

    /** Runs what the app posted to the main thread until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void idleFor(long ms) {
        waitFor(() -> false, ms);
    }

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Launches the activity that the given one started last, as the host would. */
    public static <T extends Activity> T launchNext(Activity from, Class<T> expected) {
        ShadowActivity shadow = shadowOf(from);
        Intent intent = shadow.getNextStartedActivity();
        while (intent != null && !expected.getName().equals(intent.getComponent().getClassName()))
            intent = shadow.getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("not started: " + expected.getSimpleName());
        return launch(expected, intent);
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The launcher activity, started by the manifest's launcher intent. */
    public static ActivityCCSEZBlue launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(ActivityCCSEZBlue.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Another activity covers this one: it is paused and stopped. */
    public static void cover(Activity activity) {
        controllers.get(activity).pause().stop();
    }

    /** A finished activity goes away: it is paused (if resumed), stopped and destroyed. */
    public static void close(Activity activity) {
        ActivityController<? extends Activity> c = controllers.remove(activity);
        if (!activity.isDestroyed())
            c.pause().stop().destroy();
    }

    /** The host returns to a covered activity with the result of the one that finished. */
    public static void returnTo(Activity activity, Intent request, Activity finished) {
        ActivityController<? extends Activity> c = controllers.get(activity);
        c.restart();
        shadowOf(activity).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        c.resume();
    }

    /** The settings screen's preference fragment. */
    public static PreferenceFragment settingsFragment(SettingsActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.about_pref_fragment);
    }

    /** Taps the preference with the given key, as the user would. */
    public static void clickPreference(SettingsActivity settings, String key) {
        PreferenceFragment fragment = settingsFragment(settings);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * The user's path: the launcher opens the settings screen, "Scan for a device" opens the device
     * list, the location dialog closes, the paired stand-in is picked, the app connects and opens
     * the running screen, which loads the stand-in's fields.
     */
    public ActivityCCSEZBlue startAndConnect() {
        ActivityCCSEZBlue first = launch();
        SettingsActivity settings = launchNext(first, SettingsActivity.class);
        cover(first);
        pickDevice(settings);
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 5000);
        running = launchNext(settings, ActivityCCSEZBlue.class);
        cover(settings);
        waitForFields();
        return running;
    }

    /** The stand-in saved as the last device, with auto-connect on. */
    public static void saveDevice() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("auto", true).putString("lastConnected", ADDRESS)
                .putString("lastConnectedType", "1").putString("lastConnectedName", "SP8100").commit();
    }

    /**
     * The app started again with the stand-in saved: the launcher connects by itself and opens the
     * running screen, which loads the stand-in's fields.
     */
    public ActivityCCSEZBlue autoConnect() throws IOException {
        saveDevice();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Held until the start is done, so the launcher does not also load the screen itself.
        shadowOf(socket).blockConnect();
        ActivityCCSEZBlue first = launch();
        shadowOf(socket).unblockConnect();
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null, 10000);
        running = launchNext(first, ActivityCCSEZBlue.class);
        cover(first);
        waitForFields();
        return running;
    }

    /**
     * Opens the device list from the settings screen, closes the location dialog, taps the
     * stand-in's paired row and hands the result back to the settings screen.
     */
    public DeviceListActivity pickDevice(SettingsActivity settings) {
        clickPreference(settings, "scan");
        Intent scan = shadowOf(settings).peekNextStartedActivity();
        DeviceListActivity list = launchNext(settings, DeviceListActivity.class);
        cover(settings);
        list.onActivityResult(100, Activity.RESULT_OK, null);
        completeBluetoothRestart();
        ListView paired = (ListView) list.findViewById(R.id.paired_devices);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        close(list);
        returnTo(settings, scan, list);
        return list;
    }

    /**
     * The scan first turns Bluetooth off and waits for the adapter's broadcasts to turn it on
     * again; Robolectric's adapter sends none, so they are sent as Android would.
     */
    public static void completeBluetoothRestart() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled())
            return;
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        waitFor(() -> true, 0);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(() -> true, 0);
    }

    /** Waits until every field of the stand-in has its row object and the loading dialog is gone. */
    public void waitForFields() {
        waitFor(() -> UIController.getInstance().signalArray != null
                && UIController.getInstance().signalArray.size() >= ApplicationController.fieldsAvailable
                && ApplicationController.fieldsAvailable > 0
                && BluetoothPacketHandler.mPollThread != null, 20000);
    }
}
