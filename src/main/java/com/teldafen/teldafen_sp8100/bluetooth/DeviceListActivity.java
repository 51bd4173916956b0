/*
 * Shows a picker of nearby and paired Bluetooth devices and returns the chosen device's address to
 * the caller as a result extra under EXTRA_DEVICE_ADDRESS. onCreate fills the paired list with
 * bonded devices that pass uuidsAreValid, then checks location settings through Play services.
 * When that check succeeds, or after the settings dialog closes, startDiscovery(true) runs: it may
 * first power-cycle the adapter, then ask for fine location permission, and then start either an
 * LE scan or a classic discovery. Found devices reach foundListAdd through mReceiver or the LE
 * callback, and foundListDone ends the scanning display when a scan can't start or continue. The
 * flags startedDiscovery and restartingBT, together with the broadcasts, decide whether a finished
 * classic discovery is started again.
 */
package com.teldafen.teldafen_sp8100.bluetooth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.R;
import com.teldafen.teldafen_sp8100.misc.UIController;

import java.util.ArrayList;
import java.util.Set;

/*
 * The Activity that is launched to find and select the bluetooth device to use.
 */

public class DeviceListActivity extends Activity
{
    private static final String TAG = "DeviceListActivity";
    /**
     * Gates the "FLD" log lines that trace each scan start, stop, restart and finish step.
     */
    private static final boolean D_FLD = true; // Scanning find-list debugging
    private static final boolean D = false; // Other debugging

        /**
         * When true, onCreate appends 8 fake paired rows and 10 fake found rows and treats the
         * paired list as non-empty.
         */
        private static boolean debugAddExtraDevices = false;            // Add extra devices for test
        /**
         * When true, ACTION_UUID is registered and found classic devices are queued in
         * btServiceScanList for an SDP lookup instead of being listed at once; only devices whose
         * UUIDs pass uuidsAreValid, or that have none, are then shown.
         */
        private static boolean getServices = false;                    // Get all services
    /**
     * Full "name\naddress" label of the last tapped row.
     */
    public String storedInfo;
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Static, so the last chosen address is kept after this activity finishes; set only in the
     * click listener.
     */
    public static String storedAddress;

    // When true only BLE devices are searched for (unless when requesting BR/EDR services)
    private boolean cfgOnlyScanBle;                            // Scan only for BLE devices
    private static final boolean doAskForGps = true;                // Ask user to enable GPS & GPS location as needed for BT scanning on some devices

    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 19481;
    private BluetoothAdapter mBtAdapter; // Member fields
    private ArrayAdapter<String> mPairedDevicesArrayAdapter; // Adapter for the paired device list
    private ArrayAdapter<String> mNewDevicesArrayAdapter; // Adapter for the found device list
    /**
     * Set by ACTION_DISCOVERY_STARTED and cleared by cancelDiscovery; a DISCOVERY_FINISHED
     * broadcast only restarts scanning while it is true, so the finish that follows our own cancel
     * does not start a new scan.
     */
    private boolean startedDiscovery = false;
    private static final boolean cfgDontStopScanning = true; // Don't stop the Bluetooth LE/Classic RFCOMM device scan
    private ArrayList<BluetoothDevice> btServiceScanList = new ArrayList<>(); // Devices waiting for a UUID lookup, one device at a time
    /**
     * Read from ApplicationController.settings when the instance is built, default true; it
     * enables power-cycling the adapter before the first scan and listening for adapter state
     * changes.
     */
    private final boolean restartBT = ApplicationController.settings.getBoolean("restartBT", true);
    /**
     * True from a successful disable() until the adapter reports STATE_ON or fails to re-enable;
     * while set, DISCOVERY_FINISHED broadcasts are ignored.
     */
    private boolean restartingBT = false;
    /**
     * Only cleared, in cancelDiscovery, where every callback and message posted to it is dropped.
     */
    private final Handler leScanTimeoutHandler = new Handler();
    /**
     * Held as Object and cast to BluetoothAdapter.LeScanCallback where used; non-null from the
     * start of an LE scan until cancelDiscovery, which needs it to call stopLeScan.
     */
    private Object mLeScanCallback = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "onActivityResult: GPS Enabled by user");
                        startDiscovery(true);
                        break;

                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "onActivityResult: User rejected GPS request");
                        startDiscovery(true);
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// Disable cfgOnlyScanBle for older then Android 4.3			
        cfgOnlyScanBle = getApplicationContext().getResources().getBoolean(R.bool.only_scan_for_ble) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // requestWindowFeature must run before setContentView, so the order of these two calls
        // matters.
        setContentView(R.layout.device_list);
		UIController.getInstance().setActivity(this);
        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Initialize the array adapters.
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // ACTION_UUID is only needed for the SDP lookup path.
        if (getServices) { filter.addAction(BluetoothDevice.ACTION_UUID); }
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED); // Spp device names often comes here.
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Adapter state changes are only heard when restartBT is on; they are what clears
        // restartingBT after a power cycle.
        if (restartBT) { filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); }
        // Stays registered through every scan phase and is unregistered in onDestroy.
        this.registerReceiver(mReceiver, filter);

        // Get a set of currently paired devices and append to 'pairedDevices'
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        boolean foundPairedDevice = false;
        if (pairedDevices.size() > 0)
        {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices)
            {
                // Add the name and address to an array adapter to show in a ListView
                if (uuidsAreValid(device.getUuids()))
                {
                    // The paired title is shown once, on the first bonded device that passes the
                    // filter; a device with no cached UUIDs also passes, because
                    // uuidsAreValid(null) returns true.
                    if (!foundPairedDevice)
                    {
                        findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE); // Show paired devices
                        foundPairedDevice=true;
                    }
                    // Each row is "name\naddress"; the click listener takes the address from the
                    // last 17 characters.
                    mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
        }

        if (debugAddExtraDevices) {
            for (int i = 0; i < 8; ++i) {
                mPairedDevicesArrayAdapter.add("Debug " + Integer.toString(i) + "\n00:1E:C0:1D:56:0" + Integer.toHexString(i));
            }
            for (int i = 0; i < 10; ++i) {
                foundListAdd("Debug " + Integer.toString(i),"00:1E:C0:1D:56:6" + Integer.toHexString(i));
            }
            foundPairedDevice=true;
        }

        // With no listed paired device, a placeholder row with the none_paired text is shown; the
        // click listener recognises it by its text and ignores taps on it.
        if (!foundPairedDevice) {
            String noDevices = getResources().getText(R.string.none_paired).toString();
            mPairedDevicesArrayAdapter.add(noDevices);
            int noDevicesPosition = mPairedDevicesArrayAdapter.getPosition(noDevices);
            mPairedDevicesArrayAdapter.getView(noDevicesPosition, null, null).setEnabled(false);
        } else {
            // Resize list to a third of the height
            
            LinearLayout LL = (LinearLayout)  findViewById(R.id.device_list_view_parent);
            // One row's height is measured unconstrained, in pixels, and multiplied by the row
            // count; for example an 80 px row and 6 rows give 480, and on a 1200 px tall display
            // the limit is 400, so the list is capped at 400 px and scrolls.
            View pair = mPairedDevicesArrayAdapter.getView(0, null, LL);
            pair.measure(0, 0);
            int sizePixels = pair.getMeasuredHeight();
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            sizePixels = sizePixels * mPairedDevicesArrayAdapter.getCount();
            Point size = new Point();
            display.getSize(size);
            if(sizePixels > (size.y)/3) {
              ViewGroup.LayoutParams params = pairedListView.getLayoutParams();
              params.height = size.y / 3;
              pairedListView.setLayoutParams(params);
            } 
			}

        // Clear the services scan list
        btServiceScanList.clear();

        // Search for devices
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE); // Show new devices
        if (D_FLD) {Log.w(TAG, "FLD onCreate ->startDiscovery()");}
        if (doAskForGps) {
            Log.i(TAG, "*** DAFG doAskForGps");
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            final DeviceListActivity activity = this;
            // The settings check completes asynchronously, so onCreate returns before any scan
            // starts; scanning begins from onComplete or from onActivityResult.
            LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
                    .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                        @Override
                        public void onComplete(Task<LocationSettingsResponse> task) {
                            try {
                                // getResult throws ApiException when the settings are not met; the
                                // returned response itself is not used.
                                LocationSettingsResponse response = task.getResult(ApiException.class);
                                // All location settings are satisfied.
                                Log.i(TAG, "*** DAFG Satisfied");
                                startDiscovery(true);

                            } catch (ApiException ex) {
                                switch (ex.getStatusCode()) {
                                    // The dialog's outcome arrives in onActivityResult under
                                    // request code 100.
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: //Location not enabled, user can enabled from here
                                        try {
                                            Log.i(TAG, "*** DAFG RESOLUTION_REQUIRED");
                                            // Cast to a resolvable exception.
                                            ResolvableApiException resolvable = (ResolvableApiException) ex;
                                            // Show the dialog by calling startResolutionForResult(),
                                            // and check the result in onActivityResult().
                                            resolvable.startResolutionForResult(
                                                    activity,
                                                    100); //100 is just a request code
                                        } catch (IntentSender.SendIntentException e) {
                                            Log.i(TAG, "*** DAFG SendIntentException");
                                            // Scan without the dialog, as when the user refuses it.
                                            startDiscovery(true);
                                        } catch (ClassCastException e) {
                                            Log.i(TAG, "*** DAFG ClassCastException");
                                            // Ignore, should be an impossible error.
                                        }
                                        break;
                                    // On this status, and when the dialog can't be shown, the
                                    // scan starts without it.
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        // Location settings are not satisfied and cannot be changed from here.
                                        Log.i(TAG, "*** DAFG SETTINGS_CHANGE_UNAVAILABLE");
                                        startDiscovery(true);
                                        break;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The on-click listener for all devices in the ListView (paired or new)
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
        {
            // Rows are TextViews from R.layout.device_name, so the label is read back from the
            // clicked view.
            String output = ((TextView) v).getText().toString();
			// Placeholder rows are matched by containing the none_paired or none_found text; taps
			// on them leave the result as RESULT_CANCELED and keep the activity open.
			if (!(output.contains(getResources().getText(R.string.none_paired).toString()) || output.contains(getResources().getText(R.string.none_found).toString()))) { // "No devices" placeholder rows are ignored
            // A MAC address in the form XX:XX:XX:XX:XX:XX is exactly 17 characters, so for
            // "name\nXX:XX:XX:XX:XX:XX" this yields just the address.
            String address = output.substring(output.length() - 17); // Get the device labels address from last 17 chars
		
            if(D_FLD) { Log.w(TAG, "FLD CONNECT ->cancelDiscovery()"); }
            // cancelDiscovery also clears startedDiscovery, so the finish broadcast that follows
            // does not restart scanning before finish().
            cancelDiscovery(); // No reason to continue scanning when one device is picked.
            storedInfo = output;
            storedAddress = address; // Save Address in global for restart after disconnect
            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
			}
        }
    };
	
	@Override
    protected void onPause(){
		// Removes this activity from UIController on every pause; onDestroy removes it again.
		UIController.getInstance().removeActivity(this);
		super.onPause();
	}

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * changes the title when discovery is finished
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Name-changed broadcasts are handled like found ones, so a device first seen without
            // a name is listed once its name arrives; nameless devices are dropped below.
            if (BluetoothDevice.ACTION_FOUND.equals(action)
                    || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) { // Standard classic devices
                // Bluetooth advert found
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = device.getBondState(); // Only do something when the device is not already paired
                // Bonded devices are already in the paired list, so they are skipped here.
                if (bondState != BluetoothDevice.BOND_BONDED) {
                    String deviceName = device.getName();
                    String deviceHardwareAddress = device.getAddress(); // MAC address
                    if (deviceName != null && deviceHardwareAddress != null) {
                        if (getServices) { // If we are to get all services bu scanning
                            // If we are scanning for services make a list to do the service scan after
                            for (int ii = 0; ii < btServiceScanList.size(); ++ii) {
                                if ((btServiceScanList.get(ii)).getAddress().equals(deviceHardwareAddress)) {
                                    btServiceScanList.remove(ii); // If multiple copies of the same address exist
                                    --ii;
                                }
                            }
                            btServiceScanList.add(device);
                        } else {
                            foundListAdd(deviceName, deviceHardwareAddress);
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                startedDiscovery = true;
                if (D_FLD) {Log.w(TAG, "FLD ACTION_DISCOVERY_STARTED busy=" + Boolean.toString(mBtAdapter.isDiscovering()) + " restarting=" + Boolean.toString(restartingBT));}

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                if (D_FLD) {Log.w(TAG, "FLD ACTION_DISCOVERY_FINISHED busy="+ Boolean.toString(mBtAdapter.isDiscovering()) + " restarting=" + Boolean.toString(restartingBT) + " started=" + Boolean.toString(startedDiscovery));}

                // Classic discovery ends on its own; while startedDiscovery is set and no adapter
                // restart is under way it is started again at once, which keeps the scan running
                // until cancelDiscovery. If the restart fails, the list is closed.
                if ( startedDiscovery && !restartingBT) {// Don't do anything while Bluetooth restarts
                    if (!getServices) {
                        if (!mBtAdapter.startDiscovery()) {
                            if(D_FLD) Log.w(TAG, "FLD ACTION_DISCOVERY_FINISHED !getServices !OK ->foundListDone()");
                            foundListDone();
                        }
                    } else { // Get device ServiceRecords
                        // In the service path discovery is not restarted; the queue is drained
                        // instead, and the first device without cached UUIDs gets an SDP fetch
                        // whose ACTION_UUID answer continues the chain.
                        BluetoothDevice device = btServiceScanListPop();
                        if (device != null) {
                            if (!device.fetchUuidsWithSdp()) {
                                if(D_FLD) Log.w(TAG, "FLD ACTION_DISCOVERY_FINISHED fetchUuidsWithSdp ->foundListDone()");
                                foundListDone();
                            }
                        } else {
                            if(D_FLD) Log.w(TAG, "FLD ACTION_DISCOVERY_FINISHED !dev ->foundListDone()");
                            foundListDone();
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) { // Get UUID's
                // When the UUID extra is absent the device's cached UUIDs are used; if both are
                // null, uuidsAreValid still accepts the device.
                Parcelable[] uuidExtra = null;
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                if (uuidExtra == null) {
                    uuidExtra = device.getUuids();
                }
                if (uuidsAreValid(uuidExtra)) {
                    foundListAdd(device.getName(), device.getAddress());
                }
                // Each answer starts the next fetch, so only one SDP request is outstanding; an
                // empty queue or a fetch that can't start ends the scan.
                BluetoothDevice nextDevice = btServiceScanListPop();
                if (nextDevice != null) {
                    if (!nextDevice.fetchUuidsWithSdp()) {
                        if(D_FLD) Log.w(TAG, "FLD !fetchUuidsWithSdp ->foundListDone()");
                        foundListDone();
                    }
                } else {
                    if(D_FLD) Log.w(TAG, "FLD !device ->foundListDone()");
                    foundListDone();
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            	ApplicationController.mConnectionService.stop();
            	BluetoothDevice reconnectDevice = ApplicationController.mConnectionAdapter.getRemoteDevice(storedAddress);
            	ApplicationController.mConnectionService.connect(reconnectDevice);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// At STATE_OFF during a restart the adapter is turned back on; only when enable()
				// fails does the restart end with the list closed. The order of the && checks
				// means enable() is only called while restartingBT is set.
				if (restartBT && mBtAdapter.getState() == BluetoothAdapter.STATE_OFF && restartingBT && !mBtAdapter.enable()) {
                    restartingBT = false;
                    if(D_FLD) Log.w(TAG, "FLD STATE_OFF ->foundListDone()");
                    foundListDone();
                }
                // With the adapter on again, scanning starts with forceRestart false so the
                // adapter is not power-cycled a second time, which would repeat this cycle.
                if (restartBT && mBtAdapter.getState() == BluetoothAdapter.STATE_ON && restartingBT) {
                    // Bluetooth is back on after the restart, scan again
                    if (D_FLD) {Log.w(TAG, "FLD ACTION_STATE_CHANGED restartBT ->cancelDiscovery()");}
                    cancelDiscovery();
                    restartingBT = false;
                    if (D_FLD) {Log.w(TAG, "FLD ACTION_STATE_CHANGED restartBT ->startDiscovery()");}
                    startDiscovery(false);
                }
            }
        }
    };

    /**
     * Continues startDiscovery after the permission prompt: with permission, startDiscovery(false)
     * runs again and now passes the permission branch; without it, the scan display is ended.
     */
    private void gotScanPermission(boolean success) {
        if (success) {
            if(D_FLD) Log.w(TAG, "FLD PERMISSION ->startDiscovery()");
            startDiscovery(false);
        } else {
            if(D_FLD) Log.w(TAG, "FLD !PERMISSION ->foundListDone()");
            foundListDone();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gotScanPermission(true);
                } else {
                    gotScanPermission(false);
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
		UIController.getInstance().removeActivity(this);
        super.onDestroy();
        // Cancel bt discovery and from mReceiver
        if(D_FLD) { Log.w(TAG, "FLD onDestroy ->cancelDiscovery()"); }
        // Discovery is cancelled before the receiver is unregistered, so its final broadcasts
        // don't reach a destroyed activity's receiver while scanning is still marked as started.
        cancelDiscovery();
        // Unregister mReceiver listeners
        this.unregisterReceiver(mReceiver);
    }

    /**
     * Stops classic discovery and any LE scan and clears startedDiscovery, so the
     * DISCOVERY_FINISHED that follows a cancel does not restart scanning. It does nothing harmful
     * when no scan is running or the adapter is null.
     */
    private void cancelDiscovery() {
        if(D_FLD) {Log.w(TAG, "FLD cancelDiscovery()");}
        startedDiscovery = false;
        if(mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        leScanTimeoutHandler.removeCallbacksAndMessages(null);
        if (mLeScanCallback != null ) {
            if (mBtAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBtAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) mLeScanCallback);
            }
            mLeScanCallback = null;
        }
    }

    /**
     * Takes one step per call: force a power cycle, or request permission, or start an LE scan, or
     * start classic discovery; the first two steps end with a later call back into this method
     * with forceRestart false. Any prior scan is cancelled first.
     */
    private void startDiscovery(boolean forceRestart) {
        boolean useLe = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if(D_FLD) {Log.w(TAG, "FLD startDiscovery()");}
        if(D_FLD) {Log.w(TAG, "FLD startDiscovery ->cancelDiscovery()");}
        cancelDiscovery();
		
        boolean ok = false;
        // With forceRestart and restartBT this call only disables the adapter; the receiver
        // re-enables it and calls startDiscovery(false) once STATE_ON arrives. If disable() fails,
        // ok stays false and the list is closed.
        if (forceRestart && restartBT) { // Force restart Bluetooth
            ok = mBtAdapter.disable();
            if (ok) {
                restartingBT = true; // And startDiscovery will be called when BT is On again
            }
        } else if (useLe && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(D_FLD) {Log.w(TAG, "FLD getAccessPermission" );}
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            // After this startDiscovery() will be called again from onRequestPermissionsResult
            ok = true;
        } else if (useLe && cfgOnlyScanBle) {
            // Start Bluetooth LE scan
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // LE results go straight to foundListAdd, which drops nameless devices and
                // duplicates; the callback is stored so cancelDiscovery can stop this scan.
                mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        foundListAdd(device.getName(), device.getAddress());
                    }
                };
                ok = mBtAdapter.startLeScan((BluetoothAdapter.LeScanCallback) mLeScanCallback);
            }
        } else { // Start Bluetooth Classic scan
            ok = mBtAdapter.startDiscovery();
            if(D_FLD) {Log.w(TAG, "FLD startDiscovery mBtAdapter.startDiscovery() ret=" + ok);}
        }
        // Any failure to start ends the scanning display at once.
        if (!ok) {
            if(D_FLD) {Log.w(TAG, "FLD startDiscovery !ok ->foundListDone()");}
            foundListDone();
        }
    }

    /**
     * Adds a "name\naddress" row to the found list, ignoring null or empty names or addresses. A
     * row already holding the address and name is kept as is; one holding the address under
     * another name is replaced. For example, with "Old\nA" listed, a call with "New" and A removes
     * it and appends "New\nA".
     */
    private void foundListAdd(String _deviceName, String _deviceHardwareAddress) {
        if (_deviceName != null && _deviceHardwareAddress != null && _deviceName.length() != 0 && _deviceHardwareAddress.length() != 0) {
            // Update view
            boolean addTL = true;
            for (int ii = 0; ii < mNewDevicesArrayAdapter.getCount(); ++ii) {
                String deviceText = mNewDevicesArrayAdapter.getItem(ii); // Fetch already listed device
                if (deviceText.contains(_deviceHardwareAddress)) {
                    if (!deviceText.contains(_deviceName)) {
                        mNewDevicesArrayAdapter.remove(deviceText); // Same address listed under another name, replace it
                        // The index steps back after a removal so the row that shifted into this
                        // slot is still checked.
                        ii--;
                    } else
                        addTL = false;
                }
            }
            if (addTL) {
                mNewDevicesArrayAdapter.add(_deviceName + "\n" + _deviceHardwareAddress);
            }
        }
    }

    /**
     * Ends the scanning display: hides the progress indicator, sets the select title and adds the
     * none_found placeholder only while the found list is empty. It may run more than once without
     * adding a second placeholder.
     */
    private void foundListDone() {
        if(D_FLD) {Log.w(TAG, "FLD foundListDone()");}
        setProgressBarIndeterminateVisibility(false);
        setTitle(R.string.select_device);
        if (mNewDevicesArrayAdapter.getCount() == 0) {
            String noDevices = getResources().getText(R.string.none_found).toString();
            mNewDevicesArrayAdapter.add(noDevices);
        }
    }

    /**
     * Accepts null, meaning no UUIDs are known, and otherwise accepts the array when any UUID's
     * top 32 bits equal one of three short ids. Shifting the most significant 64 bits right by 32
     * leaves the first eight hex digits, so a UUID starting 00001101 gives 0x1101 and passes,
     * while an empty array returns false.
     */
    private boolean uuidsAreValid(Parcelable[] uuidA) {
        if (uuidA == null) {return(true);} // No UUID available to check
        for (int ii2 = 0; ii2 < uuidA.length; ++ii2) {
            ParcelUuid pu = ((ParcelUuid) uuidA[ii2]);
            long classUuid = ((pu.getUuid()).getMostSignificantBits()) >> 32;
            if ((classUuid == 0x1101)
                    ||  (classUuid == 0x1800)
                    ||  (classUuid == 0x1801)
                    ) {
                return(true);
            }
        }
        return(false);
    }

    /**
     * Takes queued devices in arrival order. A device with no cached UUIDs is returned for an SDP
     * fetch; a device with cached UUIDs is listed at once if they pass uuidsAreValid and is
     * otherwise dropped, with no fetch. Returns null once the queue is empty.
     */
    private BluetoothDevice btServiceScanListPop() {
        while (btServiceScanList.size() > 0) {
            BluetoothDevice device = btServiceScanList.get(0);
            btServiceScanList.remove(0);
            if (device.getUuids() == null) { // No UUID-filter available, show device anyway
                return(device);
            } else if (uuidsAreValid(device.getUuids())) {
                foundListAdd(device.getName(), device.getAddress());
            }
        }
        return(null);
    }

}
