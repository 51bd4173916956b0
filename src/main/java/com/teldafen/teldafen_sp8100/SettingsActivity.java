package com.teldafen.teldafen_sp8100;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.teldafen.teldafen_sp8100.bluetooth.DeviceListActivity;
import com.teldafen.teldafen_sp8100.misc.ImagesCache;
import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.signal.image.ImageDeluxe;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Name of the private SharedPreferences file read in onCreate; PRELOADED_LOGO and LOGO_URL are
     * keys inside it.
     */
    public static final String LOGO_PREFERENCES = "logoPreferences";
    /**
     * Key of the boolean that chooses loadPreloaded over loadFromURL; values already stored use
     * this exact string, so changing it orphans them.
     */
    public static final String PRELOADED_LOGO = "preloaded loao";
    public static final String LOGO_URL = "logo url";

    /**
     * Set in onCreate and nulled in onDestroy, so it is null whenever no instance is alive; static
     * readers such as the fragment's field initializer must allow for that.
     */
    public static SettingsActivity settingsActivity;

    public SettingsActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published first so the steps below and any static reader see the live instance.
        settingsActivity = this;

        // Applied before the layout is set, so the stored orientation takes effect each time this
        // screen is created.
        setRequestedOrientation(ApplicationController.orientation);

        ApplicationController.mPacketHandler.setActivity(settingsActivity);

        setContentView(R.layout.about);

        ApplicationController.mUIController.setAppTitle(null);

        // setContext must come before initializeCache, which builds the disk cache path from the
        // context; initializeCache returns at once if the cache is already set up.
        ImagesCache.getInstance().setContext(settingsActivity.getApplicationContext());
        ImagesCache.getInstance().initializeCache();

        TextView copyright = (TextView) settingsActivity.findViewById(R.id.copyright_info);
        makeCopyrightString(copyright,
                getResources().getString(R.string.ccs_company_name),
                getResources().getString(R.string.ccs_company_url),
                getResources().getString(R.string.company_name),
                getResources().getString(R.string.company_url));

        ImageDeluxe img = (ImageDeluxe) settingsActivity.findViewById(R.id.logo_image);
        img.setScale(ImageDeluxe.Scale.LOGO);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(LOGO_PREFERENCES, Context.MODE_PRIVATE);

        // Absent keys default to false, so a logo file that was never written takes the
        // loadFromURL branch.
        boolean usingPreloadedImage = sharedPreferences.getBoolean(PRELOADED_LOGO, false);
        if (usingPreloadedImage) {
            img.loadPreloaded(sharedPreferences.getString(LOGO_URL, ""));
        } else {
            img.loadFromURL(sharedPreferences.getString(LOGO_URL, ""));
        }

        // Called after either load, so the LOGO scale chosen above is applied once an image source
        // is set.
        img.rescale();

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prefers the customer company URL and falls back to the ccs company URL only when
                // the first is null or empty.
                String url = getResources().getString(R.string.company_url);
                if ((url == null) || (url.length() == 0))
                    url = getResources().getString(R.string.ccs_company_url);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // BROWSABLE limits the match to activities that accept links opened from a
                // browser.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static keeps a destroyed activity from staying reachable; the fragment
        // keeps its own reference in a field.
        settingsActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs each time the screen comes back to the foreground, including on return from
        // DeviceListActivity or Help.
        ApplicationController.mUIController.refreshStatus();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of finishing; Cancel has a null listener, so it only
        // dismisses the dialog and the screen stays open.
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Exit")
                .setMessage("Exit " + getResources().getString(R.string.app_name) + '?')
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the disk cache here because System.exit below ends the process,
                        // and onDestroy cleanup would not run.
                        ImagesCache.getInstance().closeCaches();

                        // Sends the user to the home screen before the process ends.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        // Ends the whole process, not just this activity, so every static,
                        // including ApplicationController settings, starts fresh on the next
                        // launch.
                        System.exit(0);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Wraps name in an HTML anchor when url is non-empty and otherwise returns name as plain text;
     * for example ("Foo", "") gives "Foo", and ("Foo", "x") gives an anchor whose href is x.
     */
    public static String makeUrl(String name, String url) {
        String retVal = new String();

        if ((url != null) && (url.length() > 0))
            retVal = "<a href=\"" + url + "\" target=\"_top\">" + name + "</a>";
        else
            retVal = retVal.concat(name);

        return retVal;
    }

    public static void makeCopyrightString(TextView copyright, String ccsCompanyName, String ccsCompanyUrl, String customerCompanyName, String customerCompanyUrl) {
        final int copyrightYear = 2020;

        String copyrightStr = new String("Application and its contents are Copyright " + (char) 169 + ' ' + copyrightYear + ' ');
        copyrightStr = copyrightStr.concat(makeUrl(ccsCompanyName, ccsCompanyUrl));

        if ((customerCompanyName != null) && (customerCompanyName.length() > 0) && (!customerCompanyName.equals(ccsCompanyName))) {
            copyrightStr += " and ";
            copyrightStr = copyrightStr.concat(makeUrl(customerCompanyName, customerCompanyUrl));
        }

        if (copyright != null) {
            copyright.setText(Html.fromHtml(copyrightStr));
            copyright.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Loads R.xml.preferences and wires click handlers by key; each handler checks the key again
     * and returns false for any other key, so default handling then runs.
     */
    public static class SettingsFragment
            extends PreferenceFragment {
        private static final String TAG = "SettingsActivity";
        private static final boolean D = false;

        /**
         * Request code that onActivityResult matches to recognise the result from
         * DeviceListActivity.
         */
        private static final int REQUEST_CONNECT_DEVICE = 1;

        /**
         * Captured when the fragment is constructed and taken again from the host activity in
         * onCreate, as a restored fragment is constructed before the activity sets the static.
         */
        private SettingsActivity settingsActivity = SettingsActivity.settingsActivity;

        public SettingsFragment() {
            super();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            Log.i(TAG, "onCreate");
            // The loadSettings call and the listeners below dereference this field, so it must
            // point at the current host before they run.
            settingsActivity = (SettingsActivity) getActivity();

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // Each listener is attached only when its key exists in the XML, so leaving an entry
            // out of the resource does not crash.
            Preference pref = getPreferenceManager().findPreference("scan");
            if (pref != null)
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (preference.getKey().equals("scan")) {
                            startScanActivity();
                            return true;
                        }

                        return false;
                    }
                });

            pref = getPreferenceManager().findPreference("apphelp");
            if (pref != null)
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (preference.getKey().equals("apphelp")) {
                            startHelpActivity();
                            return true;
                        }

                        return false;
                    }
                });

            // Runs before the orientation title is chosen below, which reads
            // ApplicationController.orientation.
            ApplicationController.loadSettings(settingsActivity.getApplicationContext());

            Preference orientationPref = getPreferenceManager().findPreference("orientation");
            if (orientationPref != null) {
                if (ApplicationController.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    orientationPref.setTitle("Orientation: Landscape");
                else
                    orientationPref.setTitle("Orientation: Portrait");

                // Disable the preference if the project-default orientation
                //  has already been defined
                int defaultOrientation = getResources().getInteger(R.integer.app_orientation);
                // Any other app_orientation value, for example 0, leaves the toggle enabled with a
                // listener.
                if ((defaultOrientation == 1) ||
                        (defaultOrientation == 2))
                    orientationPref.setEnabled(false);
                else
                    orientationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            if (preference.getKey().equals("orientation")) {
                                Context applicationContext = settingsActivity.getApplicationContext();
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(applicationContext);

                                // Writes the opposite orientation under "orientation", then
                                // updates the shared static and the title, keeping all three in
                                // step; landscape becomes portrait, and portrait or any other
                                // value becomes landscape.
                                SharedPreferences.Editor editor = settings.edit();
                                if (ApplicationController.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                    editor.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    // commit is synchronous, so the value is stored before the
                                    // static changes.
                                    editor.commit();

                                    ApplicationController.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                                    preference.setTitle("Orientation: Portrait");
                                } else {
                                    editor.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    editor.commit();

                                    ApplicationController.orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                                    preference.setTitle("Orientation: Landscape");
                                }

                                // Applies the new orientation at once; the rotation may recreate
                                // the activity, and with it this fragment.
                                settingsActivity.setRequestedOrientation(ApplicationController.orientation);

                                return true;
                            }

                            return false;
                        }
                    });
            }

            // Checked on every fragment creation; the scanLE branch below depends on it.
            ApplicationController.supportsBLE = settingsActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

            PreferenceScreen prefScreen = getPreferenceScreen();
            pref = getPreferenceManager().findPreference("scanLE");
            // The LE scan entry stays, disabled and retitled, only when BLE is missing; on devices
            // with BLE it is removed from the screen.
            if (pref != null)
                if (!ApplicationController.supportsBLE) {
                    pref.setEnabled(false);
                    pref.setTitle(R.string.scanConnectLEna);
                } else
                    prefScreen.removePreference(pref);

            if (!ApplicationController.mUIController.equals(null) &&
                    (ApplicationController.mUIController.signalArray != null)) {
                // The post-decrement calls remove with fieldsAdded-1 down to 0, so a count of 3
                // removes 2, then 1, then 0. The loop exits with fieldsAdded at -1, and the
                // increment below brings it back to 0.
                while (UIController.fieldsAdded-- > 0) {
                    ApplicationController.mUIController.signalArray.remove(UIController.fieldsAdded);
                }
                UIController.fieldsAdded++;

                // Opening settings while signalArray exists also stops the current connection.
                ApplicationController.mConnectionService.stop();
                UIController.initString = true;
            }
        }

        @Override
        public void onStart() {
            // Registers the host for the visible span; onStop removes the same field value, so the
            // field must not change in between.
            UIController.getInstance().setActivity(settingsActivity);

            super.onStart();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onStop() {
            UIController.getInstance().removeActivity(settingsActivity);

            super.onStop();
        }

        @Override
        public void onDestroy() {
            // Closes the disk cache when the fragment is destroyed; the activity's onCreate
            // initializes it again on the next visit.
            ImagesCache.getInstance().closeCaches();

            super.onDestroy();
        }

        /**
         * Sizes the container of the preference fragment to the full height of every row, so the
         * list shows in the about layout without scrolling on its own.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (getView() == null)
                return;

            ListView listView = (ListView) getView().findViewById(android.R.id.list);
            Adapter listAdapter = listView.getAdapter();

            if (listAdapter == null)
                return;

            // Find height necessary to display all items
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, listView);
                // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            android.app.FragmentManager fm = getActivity().getFragmentManager();
            android.app.Fragment aboutPrefFragment = fm.findFragmentById(R.id.about_pref_fragment);
            LinearLayout prefLinearLayout = (LinearLayout) aboutPrefFragment.getView();

            if (prefLinearLayout == null)
                return;

            // Add dividers to list
            ViewGroup.LayoutParams prefLLParams = prefLinearLayout.getLayoutParams();
            // Adds one divider per row; for example three rows of 60 px with 2 px dividers give
            // 180 + 2 * 3 = 186.
            prefLLParams.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()));

            prefLinearLayout.setLayoutParams(prefLLParams);
        }

        private void startScanActivity() {
            Intent serverIntent = new Intent(settingsActivity, DeviceListActivity.class);
            // Calling the fragment's startActivityForResult routes the result back to this
            // fragment's onActivityResult.
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }

        private void startHelpActivity() {
            Intent helpIntent = new Intent(settingsActivity, Help.class);
            startActivity(helpIntent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the device picker request is handled; cancelled results and other request codes
            // are ignored.
            switch (requestCode) {
                case REQUEST_CONNECT_DEVICE:
                    if (resultCode == Activity.RESULT_OK) {
                        connectDevice(data);
                    }
            }
        }

        private void connectDevice(Intent data) {
            ApplicationController.mWasClosed = false;

            // The picker returns the chosen address in EXTRA_DEVICE_ADDRESS; getRemoteDevice
            // throws IllegalArgumentException for a malformed address.
            String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            ApplicationController.mConnectionAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = ApplicationController.mConnectionAdapter.getRemoteDevice(address);

            // Address, type as a string, and name are saved only when the auto setting is on;
            // apply stores them asynchronously, and the connect below runs either way.
            if (ApplicationController.settings.getBoolean(ApplicationController.SETTING_AUTO, false)) {
                // Save last connected device address
                SharedPreferences.Editor e = ApplicationController.settings.edit();
                e.putString(ApplicationController.SETTING_LASTDEVICE, address);
                e.putString(ApplicationController.SETTING_LASTDEVICETYPE, String.valueOf(ApplicationController.mConnectionService.getDeviceType(device)));
                e.putString(ApplicationController.SETTING_LASTDEVICENAME, ApplicationController.mConnectionService.getDeviceName(device));
                e.apply();
            }

            ApplicationController.mConnectionService.connect(device);
        }
    }
}
