/*
 * Drives the Bluetooth session behind the main screen. It checks for an adapter, gets Bluetooth
 * turned on, creates or reuses the shared BluetoothServiceMerged, auto-connects to the last saved
 * device when allowed, and sends the SP8100 a config request once the service reports state 3.
 * Shared state lives in ApplicationController's static fields, which this fragment fills in and
 * clears over its lifecycle, while mInitialized and doAuthReload decide whether a start must redo
 * setup. Results from the enable-Bluetooth prompt and the login screen return through
 * onActivityResult and feed the next setup.
 */
package com.teldafen.teldafen_sp8100;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teldafen.teldafen_sp8100.bluetooth.BluetoothServiceMerged;
import com.teldafen.teldafen_sp8100.misc.AuthController;
import com.teldafen.teldafen_sp8100.misc.UIController;

/**
 * This fragment controls Bluetooth to communication with other devices and also controls the UI
 */
public class FragmentCCSEZBlue extends Fragment {
	// Debugging
	private static final String TAG = "FragmentEZBlue";
	private static final boolean D = false;
	private static final boolean D_BSC = false;

	// Intent request codes
	private static final int REQUEST_AUTH = 2;
	private static final int REQUEST_ENABLE_BT= 3;

	private View view;

	/**
	 * True once the config request has been sent. onParentStart clears it when the service is
	 * missing, not in state 3, or an auth reload is pending; onDestroy clears it as well.
	 */
	private boolean mInitialized = false;
	/**
	 * Set when the login screen returns, so the onParentStart called then redoes setup even while
	 * the service is in state 3; that call consumes it by resetting it.
	 */
	private boolean doAuthReload = false;

	// ****  App Lifecycle Methods  ****

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_ccsezblue, container, false);

		setHasOptionsMenu(false);

		// Share the Activity and Fragment
		ApplicationController.mFragment = this;

		// Update UI colors in case they got changed by the preferences
		UIController.getInstance().setAppColor(UIController.getInstance().getAppColor());

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get a local handle to the Bluetooth Adapter and do not proceed if that adapter doesn't exist
		ApplicationController.mConnectionAdapter = BluetoothAdapter.getDefaultAdapter();

		// Share the Activity and Fragment
		ApplicationController.mFragment = this;

		// getDefaultAdapter returns null when the device has no Bluetooth hardware, which is the
		// case handled here.
		if (ApplicationController.mConnectionAdapter == null) {
			Toast.makeText(getActivity(), getResources().getString(R.string.noBT),
					Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// All start logic lives in the public onParentStart, so that the same sequence can also be
		// triggered from outside this fragment.
		onParentStart();
	}

	/**
	 * This is invoked from the Parent's onStart();
	 */
	public void onParentStart() {
		// If BT is not on, request that it be enabled.
		// setupEZBlue() will then be called during onActivityResult
		if (!ApplicationController.mConnectionAdapter.isEnabled()) {
			// Nothing else happens on this start; the outcome comes back as REQUEST_ENABLE_BT in
			// onActivityResult, which either calls setupEZBlue or finishes the activity.
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		// Otherwise, setup the session
		else {
			// Setup is redone after a login, when no service exists, or when the service is in any
			// state other than 3; an initialized fragment in state 3 goes straight to the status
			// refresh.
			if( doAuthReload ||
					(ApplicationController.mConnectionService == null || ApplicationController.mConnectionService.getState() != BluetoothServiceMerged.STATE_CONNECTED) ) {
				mInitialized = false;
			}
			doAuthReload = false;

			if(!mInitialized) {
				// From here on the service is non-null, because setupEZBlue creates it when
				// missing and skipping setup requires a service already in state 3.
				setupEZBlue();
			}

			ApplicationController.mUIController.refreshStatus();

			// If already connected, request the configuration to open up communications.
			if(!mInitialized && ApplicationController.mConnectionService.getState() == BluetoothServiceMerged.STATE_CONNECTED) {
				// The config request is sent once per initialization; setting mInitialized
				// afterwards stops repeat requests on later starts while the state stays 3.
				ApplicationController.mPacketHandler.sendReqConfig2();
				mInitialized = true;
			}
		}
	}

	/**
	 * Simply recalls the same activity screen.
	 */
	public void restartActivity() {
		// Relaunches the host activity with the same Intent it was started with.
		startActivity(getActivity().getIntent());
	}

	/**
	 * Launch the login screen to allow the user to authenticate themselves to the SP8100 and
	 * grand control access.  If login given, allow to proceed, other wise, display an...
	 * error message stating what access level they have been granted.
	 *
	 * @param  logintype	requesting a login, or informing an invalid authentication attempt.
	 */
	public void launchLogin(int logintype) {
		Intent intent;
		// Only logintype 1 (readonly true) and 2 (readonly false) open the login screen, and any
		// other value does nothing; both use REQUEST_AUTH, so the result lands in
		// onActivityResult.
		switch(logintype) {
			// Login Required (read-only)
			case 1:
				intent = new Intent(getActivity(), ActivityLogin.class);
				intent.putExtra("readonly", true);
				startActivityForResult(intent, REQUEST_AUTH);
				break;

			// Login Required
			case 2:
				intent = new Intent(getActivity(), ActivityLogin.class);
				intent.putExtra("readonly", false);
				startActivityForResult(intent, REQUEST_AUTH);
				break;
		}
	}

	// ****  Bluetooth Enablement Methods  ****
	private void setupEZBlue() {
		// The activity is handed to the packet handler before its Handler is fetched; that Handler
		// is what the service constructor receives.
		ApplicationController.mPacketHandler.setActivity(getActivity());

		Handler mHandler = ApplicationController.mPacketHandler.getHandler();
		// Initialize the BluetoothServiceMerged to perform bluetooth connections
		if(ApplicationController.mConnectionService == null) {
			// The service is created only when none exists, so the same object outlives individual
			// fragments through the static field.
			ApplicationController.mConnectionService = new BluetoothServiceMerged(getActivity(), mHandler);
		}

		// Attempt to connect to the current service (whatever it is) IF we are not already connected
		if (ApplicationController.mConnectionService.getState() != BluetoothServiceMerged.STATE_CONNECTED) {

			// Auto-connect needs ApplicationController.settings to be loaded already. When
			// SETTING_AUTO is off, no address is saved, or mWasClosed is set, control falls
			// through to the settings screen.
			if(ApplicationController.settings.getBoolean(ApplicationController.SETTING_AUTO, false)) {
				String lastAddress = ApplicationController.settings.getString(ApplicationController.SETTING_LASTDEVICE, null);
				// The type is stored as a string and parsed here, so it must hold a decimal
				// integer; with nothing saved it parses "1", and the name defaults to "???".
				int lastDeviceTypeLookup = Integer.parseInt(ApplicationController.settings.getString(ApplicationController.SETTING_LASTDEVICETYPE, "1"));
				String lastDeviceNameLookup = ApplicationController.settings.getString(ApplicationController.SETTING_LASTDEVICENAME, "???");

				// Try to connect
				if(lastAddress != null) {
					// Get the BluetoothDevice object
					BluetoothDevice device = ApplicationController.mConnectionAdapter.getRemoteDevice(lastAddress);

					// Make sure the type used for display is set correctly.
					ApplicationController.mConnectionService.setDeviceTypeName(lastDeviceTypeLookup, lastDeviceNameLookup);

					// Attempt to connect to the device
					if(!ApplicationController.mWasClosed) {
						ApplicationController.mConnectionService.connect(device);
						// Returning here means the settings screen opens only when no auto-connect
						// was attempted.
						return;
					}
				}
			}

			// Launch the preferences screen so that they can pick the new device or turn this feature off.
			startActivity(new Intent(getActivity(), SettingsActivity.class));
		}
	}



	// ****  LifeCycle Methods  ****
	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.

		// If connection service has not started, kick it off now, Will eventually kick off connection attempt.
		if (ApplicationController.mConnectionService != null) {
			// State 0 is the only state in which start() is called here.
			if (ApplicationController.mConnectionService.getState() == BluetoothServiceMerged.STATE_NONE) {
				// Start the Bluetooth service
				ApplicationController.mConnectionService.start();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Short pause while stopping
		try {
			// This sleep holds the calling lifecycle thread for 200 ms on every stop, and an
			// interrupt only cuts the wait short.
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stop the Bluetooth connection service
		if (ApplicationController.mConnectionService != null) {
			// The static reference is kept after stop(), so a later setupEZBlue reuses this object
			// instead of creating a new one.
			ApplicationController.mConnectionService.stop();
		}

		// Clear Activity and Fragment
		ApplicationController.mFragment = null;
		// The flag lives in a static field, so the next fragment instance's setupEZBlue will not
		// auto-connect.
		ApplicationController.mWasClosed = true;
		mInitialized = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_AUTH:
				// Login screen returned 'true' (the Login was accepted), so continue
				boolean didLogin = data.getBooleanExtra("login", false);
				// The reload is flagged whatever the login result was; a declined login also puts
				// AuthController into read-only mode first.
				doAuthReload = true;
				if (!didLogin) {
					// Set the read-only mode for the CCS EZ Blue app
					AuthController.getInstance().setReadOnly(true);
				}
				// The result arrives after onStart, so the reload is started here.
				onParentStart();
				break;
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth is now enabled, so set up a session
					setupEZBlue();
				} else {
					// User did not enable Bluetooth or an error occurred
					Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving,
							Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_settings:
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			default:
				return false;
		}
	}
}
