/*
 * Holds the app's process-wide shared state and protocol constants as static fields, so the
 * fragment, packet handler and UI code reach the same Bluetooth adapter, connection service,
 * packet handler and preferences without passing references around. The byte constants name the
 * command codes exchanged with the SP8100. loadSettings is the only place in this file that
 * obtains the SharedPreferences handle, so it must run before anything reads settings or relies on
 * orientation. loadBrandingStyles reads branding resources and pushes them into ButtonDeluxe,
 * RowLayoutDeluxe and the UIController singleton.
 */
package com.teldafen.teldafen_sp8100;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.teldafen.teldafen_sp8100.bluetooth.BluetoothServiceMerged;
import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.packet.BluetoothPacketHandler;
import com.teldafen.teldafen_sp8100.signal.ButtonDeluxe;
import com.teldafen.teldafen_sp8100.signal.RowLayoutDeluxe;

public class ApplicationController extends AppCompatActivity{
	// For Debugging purposes:
	public static final boolean D = false;
	public static final boolean D_BSC = false;
	public static final boolean D_BT = false;
    public static final boolean startThreadBeforeReqConfig = false;

	/**
	 * Set by FragmentCCSEZBlue.onCreate from BluetoothAdapter.getDefaultAdapter(); that fragment
	 * finishes the activity when the result is null.
	 */
	public static BluetoothAdapter mConnectionAdapter;
	/**
	 * Created by FragmentCCSEZBlue.setupEZBlue only when it is still null, and stopped but not
	 * cleared in the fragment's onDestroy, so one service object is reused across fragment
	 * instances; its getState() value gates connection attempts and config requests there.
	 */
	public static BluetoothServiceMerged mConnectionService;
	/**
	 * Set in both onCreate and onCreateView of FragmentCCSEZBlue and reset to null in its
	 * onDestroy, so code reading it must expect null between fragment instances.
	 */
	public static FragmentCCSEZBlue mFragment;


	// PacketHandler & related items
	public static BluetoothPacketHandler mPacketHandler = BluetoothPacketHandler.getInstance();
	public static byte seqValue =0;
	public static final int BLE_MAX_PACKET_SIZE = 20; // the BLE-RF Breakout board can only transmit 20 bytes at a time over the air
	// In some cases (field type specific), the actual max will be lower due to various single-byte fields.
	// See field specific methods for max size

    // Test used to test connectTo overrides
    public final static boolean debugConnectTo = false;

	// Static constants for packet sizes, magic start/end bytes & escapes, etc.
	public static final int ESCAPE_CHARACTER = 0x7C; // ASCII '|'
	/**
	 * SOF (0x7E) and EOF (0x7D) are the frame start and end markers, and they are distinct from
	 * ESCAPE_CHARACTER (0x7C).
	 */
	public static final int SOF = 0x7E; // ASCII '~'
	public static final int EOF = 0x7D; // ASCII '}'

	// Packet Commands SENT to the SP8100
	public static final byte REQ_CONFIG =  0x00;
	public static final byte REQ_FIELD  =  0x01;
	public static final byte REQ_POLL   =  0x02;
	public static final byte REQ_UPDATE =  0x03;
	public static final byte REQ_EXTENDED = 0x04;
	public static final byte REQ_LOGIN =  0x05;
	public static final byte REQ_UPEXT =  0x06;

	// Packet Commands RECEIVED from the SP8100
	public static final byte RES_CONFIG = 0x40;
	/**
	 * Each response code equals its request code with bit 0x40 set; for example, REQ_LOGIN 0x05 is
	 * answered by RES_LOGIN 0x45, so the low bits name the same command in both directions.
	 */
	public static final byte RES_FIELD =  0x41;
	public static final byte RES_POLL =   0x42;
	public static final byte RES_UPDATE = 0x43;
	public static final byte RES_EXTENDED = 0x44;
	public static final byte RES_LOGIN =  0x45;
	public static final byte RES_UPEXT =  0x46;

	// Strings for initialization of UI
	final public static String SETTING_AUTO = "auto";
	/**
	 * These are SharedPreferences keys: setupEZBlue reads SETTING_AUTO as a boolean,
	 * SETTING_LASTDEVICE and SETTING_LASTDEVICENAME as strings, and SETTING_LASTDEVICETYPE as a
	 * string that it then parses to an int.
	 */
	final public static String SETTING_LASTDEVICE = "lastConnected";
	final public static String SETTING_LASTDEVICETYPE = "lastConnectedType";
	final public static String SETTING_LASTDEVICENAME = "lastConnectedName";
	final public static String SETTING_RESETBT = "restartBT";

	/**
	 * Assigned on the first loadSettings call and null until then.
	 */
	public static SharedPreferences settings;

	// Change *AND* send update message from Handler
	public static final int MESSAGE_STATE_CHANGE = 81;
	public static final int MESSAGE_DEVICE_NAME = 82;
	public static final int MESSAGE_TOAST = 83;
	public static final int MESSAGE_TIMEOUT = 500;

	// Key strings to extract messages
	public static final String TOAST = "toast";
	public static final String DEVICE_NAME = "device_name";

	/**
	 * Starts null; FragmentCCSEZBlue.onParentStart calls refreshStatus on it, so it must be
	 * assigned before that fragment starts.
	 */
	public static UIController mUIController = null; // UI Controller handles The "Running Scope"

	// Name of the connected device
	public static String mConnectedDeviceName = null;

	// Orientation
	public static final int ORIENTATION_LANDSCAPE = 0;
	/**
	 * These are the app's own codes and differ from the R.integer.app_orientation resource read in
	 * loadSettings, where 1 means portrait and 2 means landscape.
	 */
	public static final int ORIENTATION_PORTRAIT = 1;

	/**
	 * Set true by FragmentCCSEZBlue.onDestroy; while it is true, setupEZBlue skips auto-connecting
	 * to the last device and opens the settings screen instead.
	 */
	public static boolean mWasClosed = false;

	// Field types
	public static final int FIELD_TYPE_INVALID = 0;
	public static final int FIELD_TYPE_STRING = 1;
	public static final int FIELD_TYPE_ANALOG = 2;
	public static final int FIELD_TYPE_BUTTON = 3;
	public static final int FIELD_TYPE_DIGITAL = 4;
	public static final int FIELD_TYPE_SPACER = 5;
	public static final int FIELD_TYPE_IMAGE = 6;
	public static final int FIELD_TYPE_STYLE = 7;
	public static final int FIELD_TYPE_GRAPH = 8;
	public static final int FIELD_TYPE_GRAPH_SERIES = 9;
	public static final int FIELD_TYPE_COLOR_PICKER = 10;
	public static final int FIELD_TYPE_COLOR_PICKER_DUMMY = 11;
	public static final int FIELD_TYPE_JOYSTICK = 12;

    /*** REQ_CONFIG/RES_CONFIG variables & constants ***/
    public static String appTitle = "";
    /**
     * Starts as portrait and is overwritten on every loadSettings call.
     */
    public static int orientation = ORIENTATION_PORTRAIT;
    public static int fieldsAvailable = 0;
    public static final int FIRMWARE_SUPPORT = 1;
    public static final int SIZE_FIELD_FCONFIG = 8;

    // STRING variables
    public final static int STRING_FIELD_NO_CHANGE = 0;
    public final static int STRING_FIELD_CHANGE = 1;

    // BUTTON variables
    public final static int BUTTON_FIELD_ONE_TWO = 0;

	/** ANALOG Variables **/
    // Display types
    public final static int ANALOG_TYPE_SLIDER = 0;
    public final static int ANALOG_TYPE_STR = 1;
    public final static int ANALOG_TYPE_SLIDER_RW = 2;
    public final static int ANALOG_TYPE_STR_RW = 3;
	public final static int ANALOG_TYPE_GAUGE = 4;
	public final static int ANALOG_TYPE_SPINNER = 5;

    // Submode / Scrollback options
    public final static int ANANLOG_FIELD_SB_NO = 0;
    public final static int ANANLOG_FIELD_SB_TEXT = 1;
    public final static int ANALOG_FIELD_SB_WR = 2;
    public final static int ANALOG_FIELD_SB_TEXT_WR = 3;

    // Signedness options
    public final static int ANANLOG_FIELD_SIGNED = 0;

	/** LOGIN Constants **/
	public static final int FLAG_AUTH = 0;
	/**
	 * MASK_AUTH covers the two lowest bits, so a masked value lies in 0..3, and NEED_AUTH (0x02)
	 * is one of those values.
	 */
	public static final int MASK_AUTH = 0x03;
	public static final int NEED_AUTH = 0x02;
	public static final int NACK = 110;
	public static final int FLAG_FIELDS_CLEARED = 0x03;

	/** SYSTEM_FIELD_FCONFIG Variables & COnstants **/
	public static final int FLAG_CONFIG_CHANGE = 0x02;

	// Marks whether or not BLE is supported.
	public static boolean supportsBLE = false;

	// Marks whether or not the Branded Configuration has specified a different background image.
	public static boolean useBrandedBackground = false;

	// Marks whether or not the Branded Configuration has specified a different set of colors for the <ROW> grouping
	public static boolean useBrandedRowColors = false;

	// Marks whether or not the Branded Configuration has specified a different set of default colors for the "pretty" buttons
	public static boolean useBrandedButton = false;

	// Marks whether or not the Branded Configuration has specified a different set of default colors for the "ButtonExtra" buttons
	public static boolean useBrandedButtonExtra = false;

	// Marks whether or not the "Main App Name" of the Configuration will be displayed on the Running screen, or not (default).
	public static boolean useBrandedRunScreenTitle = false;

	// Marks whether or not the "CCS Logo" will be displayed in the ActionBar on the Running screen, or not (default).
	public static boolean useBrandedRunScreenActionBarLogo = false;

	// Marks whether or not the Branded Configuration has specified a set of fields to hide
	public static boolean useBrandedHiddenFields = false;

	/**
	 * Loads the pertinent app settings. Currently, this only retrieves the preferred orientation (Landscape or Portrait)
	 * @param context The Application Context
	 */
	public static void loadSettings(Context context) {
		// Instantiate globals if we have not already done so
		if(settings == null) {
			// The handle is fetched only on the first call; later calls keep the cached instance
			// even if they pass a different Context.
			settings = PreferenceManager.getDefaultSharedPreferences(context);
		}

		// Update static ORIENTATION variable
		int defaultOrientation = context.getResources().getInteger(R.integer.app_orientation);
		// The resource forces the orientation only when it is 1 (portrait) or 2 (landscape). Any
		// other value, such as 0, defers to the stored "orientation" preference, which falls back
		// to ORIENTATION_PORTRAIT when nothing has been saved.
		if (defaultOrientation != 1 && defaultOrientation != 2) {
			orientation = settings.getInt("orientation", ORIENTATION_PORTRAIT);
		} else {
			if (defaultOrientation == 1) {
				orientation = ORIENTATION_PORTRAIT;
			} else {
				// Resource value 2 maps to ORIENTATION_LANDSCAPE, which is 0, so a resource number
				// can never be copied into orientation directly.
				orientation = ORIENTATION_LANDSCAPE;
			}
		}

	}


	/**
	 * Takes the values from the Integer and Boolean arrays XML resources and applies the corresponding
	 * branded styles.
	 *
	 * @param context The Application Context
	 */
	public static void loadBrandingStyles(Context context) {
		// Each useBranded* flag is rewritten from its boolean resource on every call. The matching
		// style call runs only when the flag is true, so a false resource leaves the target
		// class's current style as it is.
		Resources resources = context.getResources();

		// Factory method this options style for the standard button
		useBrandedButton = resources.getBoolean(R.bool.use_branded_button_style);
		if (useBrandedButton) {
			// This nine-argument overload takes the minimum button count, radius, width, text-size
			// delta, four colors and an inner margin, all read with getInteger, so the color
			// resources must be integer resources that hold ARGB values.
			ButtonDeluxe.setBrandedStyle(
					// Minimum number of "Pretty Buttons" that must be present for this branded style to be applied.
					resources.getInteger(R.integer.branded_button_style_minButtonsToApply),

					// Radius of the button's round-rectangle border, in dp.
					resources.getInteger(R.integer.branded_button_style_borderRadius),

					// Button's round-rectangle border thickness, in dp.
					resources.getInteger(R.integer.branded_button_style_borderWidth),

					// The amount, -/+, to modify the button text size with in sp.
					resources.getInteger(R.integer.branded_button_style_textSizeDelta),

					// The button color for the border, in hex. (ex:  "0xFFCCCCCC"
					resources.getInteger(R.integer.branded_button_style_borderColor),

					// The top background (gradient) button color used when PRESSED, in hex. (ex:  "0xFFCCCCCC"
					resources.getInteger(R.integer.branded_button_style_backgroundTopColor),

					// The bottom background (gradient) button color used when PRESSED, in hex. (ex:  "0xFFCCCCCC")
					resources.getInteger(R.integer.branded_button_style_backgroundBottomColor),

					// The text color the button text, in hex. (ex:  "0xFFCCCCCC"
					resources.getInteger(R.integer.branded_button_style_textColor),

					// Distance, in dp, to allow between the actual button edge and the beveled edge when pressed.  (Only effects when ButtonDeluxe.bevelPressed = true)
					resources.getInteger(R.integer.branded_button_style_innerMargin)
			);
		}

		// Factory method this options style for the extra settings
		useBrandedButtonExtra = resources.getBoolean(R.bool.use_branded_buttonExtra_style);
		if (useBrandedButtonExtra) {
			// This is a different six-argument overload of the same setter, taking three integers,
			// two booleans and a URL string; it runs independently of the call above, gated only
			// by its own flag.
			ButtonDeluxe.setBrandedStyle (
					// Minimum number of "Pretty Buttons" that must be present for this branded style to be applied.
					resources.getInteger(R.integer.branded_buttonExtra_style_minButtonsToApply),

					// The text-alignment setting.  Use android:gravity values to emulate XML style.
					resources.getInteger(R.integer.branded_buttonExtra_style_textAlignment),

					// The maximum (vertical) button size, in dp, when displaying text only.
					resources.getInteger(R.integer.branded_buttonExtra_style_maxHeightLines),

					// Should the button states be preloaded, or use lazy-loading.  Only applies when a resourceURL is provided.  Set to false for default behavior.
					resources.getBoolean(R.bool.branded_buttonExtra_style_preloaded),

					// Does this style use images for various LED states?  (Pressed and Hover states are auto-generated.)  Set to false for default behavior.
					resources.getBoolean(R.bool.branded_buttonExtra_style_imagesForLEDStates),

					// The URL string location of the resource used by this style.  Can be left blank, in which case it is ignored.
					resources.getString(R.string.branded_buttonExtra_style_url)
			);
		}

		// Factory method that updates the applications "Background" image.
		useBrandedBackground = resources.getBoolean(R.bool.use_branded_background_style);
		if (useBrandedBackground) {
			// The URL string is passed exactly as read, so a blank resource is forwarded unchanged
			// along with the preload flag.
			UIController.getInstance().setAppBackground(
					resources.getString(R.string.branded_background_style_url),
					resources.getBoolean(R.bool.branded_background_style_preloaded));
		}

		// Factory method this options style for the <Row> grouping container
		useBrandedRowColors = resources.getBoolean(R.bool.use_branded_rowColors_style);
		if (useBrandedRowColors) {
			// Unlike the button style, the row style has no minimum-count argument and takes only
			// geometry and colors.
			RowLayoutDeluxe.setBrandedStyle(
					// Radius of the row's round-rectangle border, in dp.
					resources.getInteger(R.integer.branded_rowColors_style_borderRadius),
					// Row's round-rectangle border thickness, in dp.
					resources.getInteger(R.integer.branded_rowColors_style_borderWidth),

					// The row color for the border, in hex. (ex:  "0xFFCCCCCC"
					resources.getInteger(R.integer.branded_rowColors_style_borderColor),
					// The background top color used for row, in hex. (ex:  "0xFFCCCCCC"
					resources.getInteger(R.integer.branded_rowColors_style_backgroundTopColor),
					// The background bottom color used for the row, in hex. (ex:  "0xFFCCCCCC")
					resources.getInteger(R.integer.branded_rowColors_style_backgroundBottomColor));
		}

		// These two flags trigger no setter here; they are only recorded for other code to read.
		useBrandedRunScreenTitle = resources.getBoolean(R.bool.use_branded_runScreenTitle);
		useBrandedRunScreenActionBarLogo = resources.getBoolean(R.bool.use_branded_runScreenActionBarLogo);

		// Hand the list of fields to hide to the UI controller
		useBrandedHiddenFields = resources.getBoolean(R.bool.use_branded_hiddenFields);
		if (useBrandedHiddenFields) {
			// The hidden-field array is handed over only when the flag is set; otherwise this
			// method leaves any list the UIController already holds untouched.
			UIController.getInstance().setHiddenFields(resources.getIntArray(R.array.branded_hiddenFields));
		}
	}

}
