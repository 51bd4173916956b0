/*
 * Exchanges request and response packets with a connected device and turns the responses into UI
 * updates. Messages reach mHandler: connection state, device name and toast messages drive dialogs
 * and activities, and any other message code is treated as a response and routed by type to the
 * config, field, poll, extended or login parser, which post UI work to the main looper. Requests
 * either go out synchronously through sendAndGetResponse, which writes, waits and resends, or are
 * queued in reqUpdateQueue for the PollThread, which sends one queued packet per pass and
 * otherwise polls all fields every rate milliseconds. A config response rebuilds the signal list,
 * then a worker thread requests every field and an initial poll before polling restarts. The
 * singleton, the static mPollThread and the queue are the shared state, and startThreads always
 * stops any running poll thread before starting a new one.
 */
package com.teldafen.teldafen_sp8100.packet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teldafen.teldafen_sp8100.ActivityCCSEZBlue;
import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.R;
import com.teldafen.teldafen_sp8100.SettingsActivity;
import com.teldafen.teldafen_sp8100.bluetooth.BluetoothServiceMerged;
import com.teldafen.teldafen_sp8100.misc.AuthController;
import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.misc.Utils;
import com.teldafen.teldafen_sp8100.signal.ButtonDeluxe;
import com.teldafen.teldafen_sp8100.signal.ButtonSignalView;
import com.teldafen.teldafen_sp8100.signal.ColorPickerView;
import com.teldafen.teldafen_sp8100.signal.EditTextBackgroundDeluxe;
import com.teldafen.teldafen_sp8100.signal.RowLayoutDeluxe;
import com.teldafen.teldafen_sp8100.signal.StringSignalView;
import com.teldafen.teldafen_sp8100.signal.analog.AnalogViewSpinner;

import java.util.ArrayList;

/**
 * Handles packets received from the connection service and builds, queues
 * and sends outgoing packets.
 */

public class BluetoothPacketHandler {
	// Debugging

	private static final String TAG = BluetoothPacketHandler.class
			.getSimpleName();

	private static final boolean D_BSC = false;

	private static final boolean D = false;

	/**
	 * Static, so every caller sees the same poll thread; startThreads stops the previous one
	 * before replacing it, which keeps a single poll thread live through that path.
	 */
	public static PollThread mPollThread;

	/**
	 * Field count from the last config response; zeroed while a config is parsed, then set to the
	 * advertised count and read by the loader loop and each new PollThread.
	 */
	public int fields = 0;

	/**
	 * Poll interval in milliseconds, taken from config bytes 5-6; the PollThread compares elapsed
	 * currentTimeMillis against its own copy.
	 */
	public int rate = 0;

	private ProgressDialog progDialog;

	private static BluetoothPacketHandler instance;

	private Activity mActivity = null;

	public boolean isReconnecting = false;

	/**
	 * While true, listen and none state changes are ignored, so no connection-failure dialog
	 * appears and saved device settings are kept.
	 */
	public boolean holdState = false;

	/**
	 * Set by the Cancel button of the connecting dialog; when the connection completes anyway,
	 * handleStateConnected stops the service instead of opening the main screen.
	 */
	private boolean userCanceled = false;

	// Use only to get initial config settings
	private boolean startupConfigRequest = false;

	/**
	 * Pending outgoing packets, guarded by synchronizing on the list itself; queueTxPacket adds,
	 * the PollThread removes from the front, stopThreads clears it.
	 */
	ArrayList<CCSPacket> reqUpdateQueue = new ArrayList<CCSPacket>();

	private BluetoothPacketHandler() {

	}

	private BluetoothPacketHandler(Activity a) {

	}

	/**
	 * With beBloody true the caller blocks in join until the poll thread's run loop returns;
	 * interrupting also breaks a sendAndGetResponse wait inside it, since its sleep then throws.
	 */
	public void stopThreads(boolean beBloody) {
		// Clear reqUpdate Queue
		synchronized (reqUpdateQueue) {
			// Cleared first so pending updates are discarded rather than picked up by the next
			// poll thread.
			reqUpdateQueue.clear();
		}

		if (getmPollThread() != null) {
			getmPollThread().cancel(beBloody);
			setmPollThread(null);
		}
	}

	public void stopThreads() {
		stopThreads(false);
	}

	/**
	 * The new thread copies rate and fields at construction, so a later config change only takes
	 * effect through another startThreads.
	 */
	public void startThreads() {
		stopThreads();
		setmPollThread(new PollThread(rate, fields));
		getmPollThread().start();
	}

	/**
	 * Created on the first call; mHandler is built in the same construction, so it binds to the
	 * looper of that first caller.
	 */
	public static BluetoothPacketHandler getInstance() {
		if (instance == null) {
			instance = new BluetoothPacketHandler();
		}
		return instance;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void setActivity(Activity activity) {
		setmActivity(activity);
	}

	/**
	 * msg.what carries the response type and msg.obj the payload; a null payload is dropped, and
	 * only the low byte of what is compared against the response codes.
	 */
	private void handleEZBluePacket(Message msg) {
		int packetType = msg.what;
		final byte[] buffer = (byte[]) msg.obj;
		if (buffer != null) {
			switch ((byte) packetType) {
				case ApplicationController.RES_CONFIG:
					// Captured now because sendReqConfig2 resets startupConfigRequest as soon as
					// its blocking send returns, before the posted task runs.
					final boolean startup = startupConfigRequest;
					final Handler mainHandler = new Handler(Looper.getMainLooper());
					final Runnable configTask = new Runnable() {
						public void run() {
							handleConfig(buffer, startup);
						}
					};
					// Polling stops before the screen is rebuilt; handleConfig itself then runs on
					// the main thread because it creates views and a dialog.
					stopThreads();
					mainHandler.post(configTask);
					break;
				case ApplicationController.RES_FIELD:
					handleField(buffer);
					break;
				case ApplicationController.RES_POLL:
					handlePoll(buffer);
					break;
				// An update response has the poll layout and is parsed the same way.
				case ApplicationController.RES_UPDATE:
					handlePoll(buffer);
					break;
				case ApplicationController.RES_EXTENDED:
					handleExtended(buffer);
					break;
				// Likewise an extended-update response is parsed as an extended response.
				case ApplicationController.RES_UPEXT:
					handleExtended(buffer);
					break;
				case ApplicationController.RES_LOGIN:
					handleLogin(buffer);
					break;

			}

		}
	}

	/**
	 * Expects at least 16 bytes with byte 0 at most 1: bytes 1-2 field count, byte 3 auth level,
	 * bytes 5-6 poll rate, then three RGB triples for foreground, background and app colour;
	 * shorter or other packets are ignored.
	 */
	private void handleConfig(byte[] buffer, boolean startup) {
		ApplicationController.mPacketHandler.stopThreads();
		if (buffer.length >= 16 && buffer[0] <= 1) {
			int fieldNumber = Utils.Make16(buffer, 1);
			// PROGRESS DIALOG INIT
			final ProgressDialog progDlg = new ProgressDialog(getmActivity(),
					ProgressDialog.THEME_HOLO_DARK);
			progDlg.setTitle("Loading...");
			// One step per field request plus one for the final poll, so 10 fields give a maximum
			// of 11.
			progDlg.setMax(fieldNumber + 1);
			progDlg.setProgress(0);
			progDlg.setIndeterminate(false);
			progDlg.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
			progDlg.setIcon(android.R.drawable.ic_popup_sync);
			progDlg.setCancelable(false);

			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom( progDlg.getWindow().getAttributes() );
			params.width = android.view.ViewGroup.LayoutParams.FILL_PARENT;
			params.height = android.view.ViewGroup.LayoutParams.FILL_PARENT;
			progDlg.show();
			progDlg.getWindow().setAttributes(params);
			ApplicationController.fieldsAvailable = Utils.Make16(buffer, 1);

			fields = 0;

			LinearLayout mainLayout = null;
			if (ApplicationController.mUIController != null && ApplicationController.mUIController.getmView() != null)
				mainLayout = (LinearLayout) ApplicationController.mUIController.getmView()
						.findViewById(R.id.in);
			if (mainLayout != null)
				mainLayout.removeAllViews();
			// Slot 0 gets a placeholder signal so list positions line up with field numbers, which
			// start at 1.
			ApplicationController.mUIController.signalArray = new ArrayList<>();
			// Empty item in Field 0
			StringSignalView sv = new StringSignalView(getmActivity(), null, null,
					null);
			// Set before the add, so this is 0; handleField then accepts every index above 0 again
			// for the new layout.
			ApplicationController.mUIController.fieldsAdded=ApplicationController.mUIController.signalArray.size();
			ApplicationController.mUIController.signalArray.add(sv);
			fields = fieldNumber;
			// Masking leaves 0 to 3; level 3 is not stored, so the previously held level stays in
			// effect and decides the startup switch below.
			int authLevel = buffer[3] & 0x03;
			if (authLevel <= 2) { // 1 is read-only
				AuthController.getInstance().setAuthLevel(authLevel);
			}
			rate = Utils.Make16(buffer, 5);
			// Foreground Color
			int r = 255 & buffer[7];
			int g = 255 & buffer[8];
			int b = 255 & buffer[9];
			int color = Color.rgb(r, g, b);
			ApplicationController.mUIController.setFgColor(color);
			// Background Color
			r = 255 & buffer[10];
			g = 255 & buffer[11];
			b = 255 & buffer[12];
			color = Color.rgb(r, g, b);
			ApplicationController.mUIController.setBgColor(color);
			// App Color
			r = 255 & buffer[13];
			g = 255 & buffer[14];
			b = 255 & buffer[15];
      // The app colour bytes are always read but only applied when the branded background is off.
      if (ApplicationController.useBrandedBackground == false) {
        color = Color.rgb(r, g, b);
        ApplicationController.mUIController.setAppColor(color);
      }

      // These style refreshes follow the colour setters in the code.
      RowLayoutDeluxe.setStyle();
      ButtonDeluxe.setStyle();
      AnalogViewSpinner.setStyle();
			// EditText Glow
			EditTextBackgroundDeluxe.setStyle();

			// Runs off the main thread because each request blocks in sendAndGetResponse; field
			// responses are therefore parsed on this thread and each parser posts its UI work to
			// the main looper.
			Thread cThread = new Thread() {
				public void run() {
					Handler mainHandler = new Handler(Looper.getMainLooper());
					try {
						int i = 0; // progessbar tracker index
						// Requests field indices 0 through fields-1 one at a time, each waiting
						// for its reply, and any extended request that reply triggers, before the
						// next.
						for (; i < fields; i++) {
							byte[] payload = Utils.valueToByteArray(i, 2);
							sendReqField(payload);
							progDlg.setProgress(i + 1 );
						}
						// Same layout the poll thread uses: bytes 0-1 stay zero for start field 0
						// and byte 2 holds the field count.
						byte[] payload = new byte[3];
						payload[2] = Utils.intToByte(fields);
						// Waits for the reply so the freshly built fields receive their first
						// values before polling starts.
						sendReqPoll(payload, true);
						progDlg.setProgress(fields + 1);
						// A non-startup load restarts polling at once; a startup load pauses 500
						// ms and then branches on the stored auth level.
						if (!startup) {
							ApplicationController.mPacketHandler.startThreads();
						}
                    if (startup) {
                    try {
                      Thread.sleep(500);
                    } catch (InterruptedException e) {
                      Thread.currentThread().interrupt();
                    }

                    // Level 2 needs a login; an unknown level reloads the config
                    int checkAuthLevel = AuthController.getInstance().getAuthLevel();
                    switch (checkAuthLevel) {
                      case 2:
                        // Polling starts before the login prompt is posted, so field values keep
                        // updating behind it.
                        ApplicationController.mPacketHandler.startThreads();
                        mainHandler.post(new Runnable() {
                          public void run() {
                            ApplicationController.mFragment.launchLogin(2);
                          }
                        });
                        break;
                      case 1:
                        ApplicationController.mPacketHandler.startThreads();
                        break;
                      case 0:
                        ApplicationController.mPacketHandler.startThreads();
                        break;
                      default:
                        // Any level outside 0 to 2 requests the config again and restarts the
                        // activity, both on the main thread.
                        mainHandler.post(new Runnable() {
                          public void run() {
                            ApplicationController.mPacketHandler
                                .sendReqConfig();
                            ApplicationController.mFragment.restartActivity();
                          }
                        });
                        break;
                    }

                  }

                // Clears the connection service's awaited command with -1 values once loading has
                // ended.
                ApplicationController.mConnectionService.setWaitCmd(-1,-1);

					}

					catch (Exception e) {
						// Caught here so the dialog dismissal posted below still runs after a
						// failed load.
						e.printStackTrace();
					}
					mainHandler.post(new Runnable() {
						public void run() {
							progDlg.dismiss();
							while ( progDlg.isShowing() );
							ApplicationController.mUIController.refreshStatus();
						}
					});

				}
			};
			cThread.start();

		}

	}

	/**
	 * Each field parser posts createSignal to the main looper and then synchronously requests the
	 * field's extended data; both the signal creation and the later updateExtended are posted to
	 * the same main looper in order, so the view exists before its extended data is applied.
	 */
	private void handleFieldString(final int FieldIndex,
								   final byte[] fieldConfigData, final byte[] dataBuffer) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {

				ApplicationController.mUIController.createSignal(FieldIndex, (byte) ApplicationController.FIELD_TYPE_STRING, fieldConfigData, dataBuffer);
			}
		});
		sendReqExtended(Utils.valueToByteArray(FieldIndex, 2)); 
	}

	private void handleFieldButton(final int FieldIndex,
								   final byte[] fieldConfigData, final byte[] dataBuffer) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				ApplicationController.mUIController.createSignal(FieldIndex,
						(byte) ApplicationController.FIELD_TYPE_BUTTON, fieldConfigData,
						dataBuffer);

			}
		});
		sendReqExtended(Utils.valueToByteArray(FieldIndex, 2));
	}

	private void handleFieldAnalog(final int FieldIndex,
								   final byte[] fieldConfigData, final byte[] dataBuffer) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				ApplicationController.mUIController.createSignal(FieldIndex, (byte) ApplicationController.FIELD_TYPE_ANALOG, fieldConfigData, dataBuffer);
			}
		});
		sendReqExtended(Utils.valueToByteArray(FieldIndex, 2));
	}

	/**
	 * Digital fields get no extended request.
	 */
	private void handleFieldDigital(final int FieldIndex,
									final byte[] fieldConfigData, final byte[] dataBuffer) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				ApplicationController.mUIController.createSignal(FieldIndex, (byte) ApplicationController.FIELD_TYPE_DIGITAL, fieldConfigData, dataBuffer);
			}
		});
	}

	private void handleFieldSpacer(final int FieldIndex,
								   final byte[] fieldConfigData, final byte[] dataBuffer) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				ApplicationController.mUIController.createSignal(FieldIndex, (byte) ApplicationController.FIELD_TYPE_SPACER, fieldConfigData, dataBuffer);

			}
		});
		sendReqExtended(Utils.valueToByteArray(FieldIndex, 2));
	}

	private void handleFieldStyle(final int FieldIndex,
								  final byte[] fieldConfigData, final byte[] dataBuffer) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				ApplicationController.mUIController.createSignal(FieldIndex, (byte) ApplicationController.FIELD_TYPE_STYLE, fieldConfigData, dataBuffer);
			}
		});
		sendReqExtended(Utils.valueToByteArray(FieldIndex, 2));
	}

	private void handleFieldImage(final int FieldIndex,
								  final byte[] fieldConfigData, final byte[] dataBuffer) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				ApplicationController.mUIController.createSignal(FieldIndex,
						(byte) ApplicationController.FIELD_TYPE_IMAGE, fieldConfigData,
						dataBuffer);
			}
		});
		sendReqExtended( Utils.valueToByteArray( FieldIndex, 2 ));
	}

	private void handleFieldGraph(final int FieldIndex,
								  final byte[] fieldConfigData, final byte[] dataBuffer) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				ApplicationController.mUIController.createSignal(FieldIndex,
						(byte) ApplicationController.FIELD_TYPE_GRAPH, fieldConfigData,
						dataBuffer);
			}
		});
		sendReqExtended( Utils.valueToByteArray( FieldIndex, 2 ));
	}

	private void handleFieldGraphSeries(final int FieldIndex,
										final byte[] fieldConfigData, final byte[] dataBuffer) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				ApplicationController.mUIController.createSignal(FieldIndex,
						(byte) ApplicationController.FIELD_TYPE_GRAPH_SERIES, fieldConfigData,
						dataBuffer);
			}
		});
		sendReqExtended(Utils.valueToByteArray(FieldIndex, 2));
	}

	/**
	 * Colour picker fields get no extended request either.
	 */
	private void handleFieldColorPicker(final int FieldIndex,
										final byte[] fieldConfigData, final byte[] dataBuffer) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				ApplicationController.mUIController.createSignal(FieldIndex,
						(byte) ApplicationController.FIELD_TYPE_COLOR_PICKER, fieldConfigData,
						dataBuffer);
			}
		});
	}

	private void handleFieldJoystick(final int FieldIndex,
                                     final byte[] fieldConfigData,
                                     final byte[] dataBuffer) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      public void run() {
        ApplicationController.mUIController
            .createSignal( FieldIndex,
                           (byte) ApplicationController.FIELD_TYPE_JOYSTICK,
                           fieldConfigData,
                           dataBuffer );
      }
    } );
    sendReqExtended(Utils.valueToByteArray(FieldIndex, 2));
  }

	/**
	 * Layout: bytes 0-1 field index, byte 2 type, bytes 3-10 field config, the rest type-specific
	 * data; field 0 only triggers an extended request, and indexes already added are ignored.
	 */
	private void handleField(byte[] buffer) {
		if (buffer.length < 2) {
			return;
		}
		int index = Utils.Make16(buffer, 0);
		if (index == 0) {
			ApplicationController.mPacketHandler.sendReqExtended( Utils.valueToByteArray( 0, 2 ));
			return;
		}
		// UIController.fieldsAdded guards against building the same field twice when a response
		// repeats.
		if (index <= UIController.fieldsAdded) {
			return;
		}
		if (buffer.length < 11) {
			return;
		}

		// Read as a signed byte, matching the type constants compared below.
		int type = buffer[2];

		// 8 bytes of field config follow the type byte
		byte fieldConfigData[] = new byte[ApplicationController.SIZE_FIELD_FCONFIG];
		int j = 0;
		for (int i = 3; i < ApplicationController.SIZE_FIELD_FCONFIG + 3; i++) {
			fieldConfigData[j++] = buffer[i];
		}

		// 2 index bytes + 1 type byte + 8 config bytes; e.g. a 20-byte packet leaves a 9-byte
		// dataBuffer from bytes 11 to 19.
		byte slice = 11;
		final byte dataBuffer[] = new byte[buffer.length - slice];
		j = 0;
		for (int i = slice; i < buffer.length; i++) {
			dataBuffer[j++] = buffer[i];
		}
		// 11 is ignored, as the colour picker before it already takes its slot; other unknown
		// types get a placeholder.
		switch (type) {
			case ApplicationController.FIELD_TYPE_STRING:
				handleFieldString(index, fieldConfigData, dataBuffer);
				break;
			case ApplicationController.FIELD_TYPE_BUTTON:
				handleFieldButton(index, fieldConfigData, dataBuffer);
				break;
			case ApplicationController.FIELD_TYPE_ANALOG:
				handleFieldAnalog(index, fieldConfigData, dataBuffer);
				break;
			case ApplicationController.FIELD_TYPE_DIGITAL:
				handleFieldDigital(index, fieldConfigData, dataBuffer);
				break;
			case ApplicationController.FIELD_TYPE_SPACER:
				handleFieldSpacer(index, fieldConfigData, dataBuffer);
				break;
			case ApplicationController.FIELD_TYPE_IMAGE:
				handleFieldImage(index, fieldConfigData, dataBuffer);
				break;
			case ApplicationController.FIELD_TYPE_STYLE:
				handleFieldStyle(index, fieldConfigData, dataBuffer);
				break;
			case ApplicationController.FIELD_TYPE_GRAPH:
				handleFieldGraph(index, fieldConfigData, dataBuffer);
				break;
			case ApplicationController.FIELD_TYPE_GRAPH_SERIES:
				handleFieldGraphSeries(index, fieldConfigData, dataBuffer);
				break;
			case ApplicationController.FIELD_TYPE_COLOR_PICKER:
				handleFieldColorPicker(index, fieldConfigData, dataBuffer);
				break;
			case ApplicationController.FIELD_TYPE_JOYSTICK:
				handleFieldJoystick(index, fieldConfigData, dataBuffer);
				break;
			case ApplicationController.FIELD_TYPE_COLOR_PICKER_DUMMY:
				break;
			default:
				// Unknown types still get a signal built from the raw type, but no extended
				// request.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						ApplicationController.mUIController.createSignal(index, (byte) type, fieldConfigData, dataBuffer);
					}
				});
		}
	}

	/**
	 * Layout: bytes 0-1 first field, byte 2 field count read unsigned, bytes 3-4 status, then one
	 * 16-bit value per field; packets under 5 bytes or with status low bits of 2 or 3 are ignored.
	 */
	private void handlePoll(byte[] buffer) {
		final int start;
		final int num;
		final byte[] values;
		if (buffer.length < 5) {
			return;
		}
		start = Utils.Make16(buffer, 0);
		num = buffer[2] & 0xFF;
		int status = Utils.Make16(buffer, 3);
		if ((status & 0x03) < 2) {

			// Handle Auth
			if (Utils.bitTest(status, 2)) {
				sendReqConfig();
				return;
			}
			// Handle Update
			Handler mainHandler = new Handler(Looper.getMainLooper());
			// Sized to the whole buffer, so the loop bound t + 1 < values.length never reads past
			// the array.
			values = new byte[buffer.length];
			Utils.CopyBytes(values, 0, buffer, 5, buffer.length - 5);
			mainHandler.post(new Runnable() {
				public void run() {
					int val;
					// Walks field s and byte offset t together; e.g. start 4, num 2 with four
					// value bytes updates field 4 from bytes 0-1 and field 5 from bytes 2-3.
					for (int s = start, t = 0; s < start + num && t + 1 < values.length; s++) {
						val = Utils.Make16(values, t);
						t += 2;
                        UIController.getInstance().updateFVal(s, val);
					}

				}
			});
		}
	}

	/**
	 * Layout: byte 0 field, bytes 2-3 status, bytes 4 onward the extended payload; the same status
	 * rules as handlePoll apply.
	 */
	private void handleExtended(byte[] buffer) {
		if (buffer.length < 4) {
			return;
		}
		// Make16 is given byte 0 and a zero byte, so byte 1 of the packet does not affect the
		// field index.
		int field = Utils.Make16(new byte[] { buffer[0], 0 }, 0);
		int status = Utils.Make16(buffer, 2);
		if ((status & 0x03) < 2) {

			// Handle Auth
			if (Utils.bitTest(status, 2)) {
				sendReqConfig();
				return;
			}

			// Handle Update
			final byte[] buff = new byte[buffer.length - 4];
			int c = 4;
			for (int k = 0; k < buff.length; k++, c++) {
				buff[k] = buffer[c];
			}

			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				public void run() {
					ApplicationController.mUIController
							.updateExtended(field, buff);
				}
			});
		}
	}

	/**
	 * Byte 0 equal to 1 means access granted and byte 1 carries the level; a granted level 1 marks
	 * the session read-only.
	 */
	private void handleLogin(byte[] buffer) {
		if (buffer.length < 2) {
			return;
		}
		boolean granted = (buffer[0] == 1) ? true : false;
		int authLevel = buffer[1] & 0x03;
		if (granted) {
			AuthController.getInstance().setAuthLevel(authLevel);
			AuthController.getInstance().setReadOnly((authLevel == 1) ? true : false);
		} else {
			// A refused login still stores the returned level, and the toast travels through
			// mHandler to handleMessageToast.
			AuthController.getInstance().setAuthLevel(authLevel);
			Message msg = mHandler.obtainMessage( ApplicationController.MESSAGE_TOAST );
			Bundle bundle = new Bundle();
			bundle.putString( ApplicationController.TOAST, "Password Incorrect" );
			msg.setData( bundle );
			mHandler.sendMessage( msg );
		}
	}

	/**
	 * Waits for the response by default.
	 */
	public void sendAndGetResponse(CCSPacket packet) {
		sendAndGetResponse(packet, true);
	}

	/**
	 * Returns at once when not connected; otherwise writes the packet and, when a response is
	 * wanted, polls the service every 5 ms, resending on timeout, then hands any response to
	 * handleEZBluePacket on the calling thread.
	 */
	public void sendAndGetResponse(CCSPacket packet, boolean forResponse) {
		// State 3: connected
		if (ApplicationController.mConnectionService.getState() != BluetoothServiceMerged.STATE_CONNECTED) {
			return;
		}
		Message respPacket = null;
		int retries = 0;
		int maxRetries = 200;
		int waiting = 75;
		long timestart;

		if (forResponse) {
			// The awaited command is registered before the write so a fast reply can already be
			// matched.
			ApplicationController.mConnectionService.setWaitCmd(packet);
		} else {
			ApplicationController.mConnectionService.clearWaitCmd();
		}

		ApplicationController.mConnectionService.write(packet);
		if (!forResponse) { // Do not wait for response
			return;
		}
		timestart = System.currentTimeMillis();

		// Allow for Bluetooth Latency
		if (ApplicationController.mConnectionService.isBLEConnection()) {
			// Classic links resend every 75 ms and give up after about 202 intervals, roughly 15
			// s; BLE links wait 1000 ms per try and give up after about 17 s.
			waiting = 1000;
			maxRetries = 15;
		}
		// The loop also ends when the connection drops or the thread is interrupted, leaving
		// respPacket null.
		while (ApplicationController.mConnectionService.getState() == BluetoothServiceMerged.STATE_CONNECTED) {
			respPacket = ApplicationController.mConnectionService.getRespPacket();
			if (respPacket == null) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			} else {
				break;
			}

			// Resend the packet when no response arrived in time
			if (System.currentTimeMillis() - timestart > waiting) {
				// Post-increment means maxRetries+1 resends occur before giving up.
				if (retries++ > maxRetries) {
					break;
				}
				// Each resend re-registers the awaited command and restarts the timeout window.
				ApplicationController.mConnectionService.setWaitCmd(packet);
				ApplicationController.mConnectionService.write(packet);
				timestart = System.currentTimeMillis();
			}

		}
		if (respPacket != null)
			handleEZBluePacket(respPacket);

	}

	/**
	 * Joins the poll thread before requesting, so no poll or queued update goes out while the
	 * config exchange is in progress.
	 */
	public void sendReqConfig() {
		stopThreads(true);
		sendAndGetResponse(createPacket(ApplicationController.REQ_CONFIG, null));
	}

	/**
	 * The flag marks the resulting config as the startup one, whose polling waits for the auth
	 * check; it is only true while this call is in progress.
	 */
	public void sendReqConfig2() {
		startupConfigRequest = true;
		// Unlike sendReqConfig, this stops the poll thread without waiting for it to exit.
		stopThreads();
		sendAndGetResponse(createPacket(ApplicationController.REQ_CONFIG, null));
		startupConfigRequest = false;
	}

	/**
	 * data is the 2-byte field index built by Utils.valueToByteArray.
	 */
	public void sendReqField(byte[] data) {
		sendAndGetResponse(createPacket(ApplicationController.REQ_FIELD, data));
	}

	public void sendReqPoll(byte[] data, boolean forResponse) {
		sendAndGetResponse(createPacket(ApplicationController.REQ_POLL, data), forResponse);
	}

	/**
	 * Payload is index low byte then high byte, mode, value low then high; e.g. field 300 set to 1
	 * gives 0x2C, 0x01, mode, 0x01, 0x00.
	 */
	public void queueReqUpdate(int fIndex, int mode, int fValue, boolean all) {
		byte[] data = new byte[5];
		data[0] = (byte) (fIndex & 0xFF);
		data[1] = (byte) ((fIndex >> 8) & 0xFF);
		data[2] = (byte) (mode);
		data[3] = (byte) (fValue & 0xFF);
		data[4] = (byte) ((fValue >> 8) & 0xFF);
		CCSPacket pack = createPacket(ApplicationController.REQ_UPDATE, data);
		// all is passed as single: true replaces older queued updates for the field, false keeps
		// them in order.
		queueTxPacket(pack, all);

	}

	public void queueReqUpext(byte[] data) {
		CCSPacket pack = createPacket(ApplicationController.REQ_UPEXT, data);
		// Extended updates always replace older queued ones for the same field.
		queueTxPacket(pack, true);

	}

	/**
	 * Packets whose getFIndex is -1 are appended without any replacement or counting.
	 */
	private void queueTxPacket(CCSPacket pack, boolean single) {
		synchronized (reqUpdateQueue) {
			if (pack.getFIndex()!=-1) {
				boolean foundOne = false;
				int sameFieldCount = 0;
				int foundIndex = 0;
				for (int i = 0; i < reqUpdateQueue.size(); i++) {

					CCSPacket p = reqUpdateQueue.get(i);
					if (single && p.getCmd() == pack.getCmd()
							&& p.getFIndex() == pack.getFIndex()) {
						// Drop an older queued packet for the same command
						// and field
						reqUpdateQueue.remove(i);
						// Steps back because remove shifts the next element into slot i, which
						// would otherwise be skipped.
						i--;
					}
					// Count queued updates for the same field
					if (!single && pack.getCmd() == ApplicationController.REQ_UPDATE
							&& p.getCmd() == pack.getCmd()
							&& p.getFIndex() == pack.getFIndex()) {
						if (!foundOne) {
							foundOne = true;
							foundIndex = i;
						}

						sameFieldCount++;
					}
				}
				// Caps queued updates per field at 8: with 8 already waiting, the oldest goes and
				// the new one joins, leaving 8.
				if (sameFieldCount >= 8) { // drop the oldest one
					reqUpdateQueue.remove(foundIndex);

				}
			}
			reqUpdateQueue.add(pack);
		}
	}

	public void queueReqExtended(int fieldIndex) {
		// Queued rather than sent, so it goes out from the poll thread in turn and replaces any
		// older one for the field.
		CCSPacket pack = createPacket(ApplicationController.REQ_EXTENDED,Utils.valueToByteArray(fieldIndex, 2));
		queueTxPacket(pack, true);
	}

	/**
	 * Blocks the calling thread until the extended reply is handled or the wait gives up.
	 */
	private void sendReqExtended(byte[] data) {
		sendAndGetResponse(createPacket(ApplicationController.REQ_EXTENDED, data));
	}

	public void sendReqLogin(byte[] data) {
		// The poll thread is stopped and joined first, and this method does not restart it.
		stopThreads(true);
		sendAndGetResponse(createPacket(ApplicationController.REQ_LOGIN, data));
	}

	private CCSPacket createPacket(byte type, byte[] payload) {
		return new CCSPacket().buildPacket(type, payload);
	}

	/**
	 * Mode codes for byte 2 of an update payload; doMask applies the same operation locally, e.g.
	 * doMask(OR, 5, 2) returns 7, and an unknown mode returns value1 unchanged.
	 */
	public static class SendReqUpdateMask {
		public static final int SET = 1;

		public static final int OR = 2;

		public static final int AND = 3;

		public static final int XOR = 4;

		public static int doMask(int mask, int value1, int value2) {
			if (mask == XOR) {
				value1 ^= value2;
			} else if (mask == AND) {
				value1 &= value2;
			} else if (mask == OR) {
				value1 |= value2;
			} else if (mask == SET) {
				value1 = value2;
			}
			return value1;
		}
	}

	/**
	 * Sends queued packets to the connection service and polls the field
	 * values at the configured rate.
	 */
	public class PollThread extends Thread {

		/**
		 * Copies of the handler's rate and fields taken at construction.
		 */
		int rate = 0;
		int fields = 0;
		/**
		 * Set while a colour picker's view index does not match its field index; while set,
		 * periodic polls are skipped but queued packets still go out.
		 */
		private boolean haltPolling = false;

		public PollThread(int rate, int fields) {
			this.rate = rate;
			this.fields = fields;
		}

		public void run() {
			setName("PollThread");
			try {
				// An interrupt during the start-up delay ends the thread before anything is sent.
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				return;
			}
			long lastPoll = System.currentTimeMillis();
			byte[] pollPayload = new byte[3];
			while (!isInterrupted()) {

				CCSPacket updatepacket = null;
				// The packet is taken under the lock but sent outside it, so producers are not
				// blocked during the response wait.
				synchronized (reqUpdateQueue) {
					if (reqUpdateQueue.size() > 0) {
						updatepacket = reqUpdateQueue.get(0);
						reqUpdateQueue.remove(0);
					}
				}

				if (updatepacket != null) {
					int fIndex = updatepacket.getFIndex();
					boolean forResponse = true;
					boolean needsResponse = false;
					// A response is awaited for every extended request, and for an update that
					// SETs a button field to 0; other updates are sent without waiting.
					if (updatepacket.getCmd() == ApplicationController.REQ_EXTENDED
							|| (fIndex != -1 && UIController.getInstance().signalArray != null
							&& UIController.getInstance().signalArray.size() >= fIndex
							&& UIController.getInstance().signalArray
							.get(fIndex) instanceof ButtonSignalView
							&& updatepacket.getCmd() == ApplicationController.REQ_UPDATE
							&& updatepacket.getPayload()[2] == SendReqUpdateMask.SET
							&& updatepacket.getPayload()[3] == 0 && updatepacket
							.getPayload()[4] == 0)) {
						needsResponse = true;
					}

					// Handle ColorPickerView Exception
					if (fIndex == -1
							|| UIController.getInstance().signalArray == null
							|| UIController.getInstance().signalArray.size() < fIndex
							|| UIController.getInstance().signalArray.get(fIndex) == null
							|| !(UIController.getInstance().signalArray
									.get(fIndex) instanceof ColorPickerView)) {
						// Non-colour-picker packets use the rule above; for a colour picker with a
						// mismatched view index forResponse stays true and polling is halted.
						forResponse = needsResponse;
					} else {
						ColorPickerView cp = (ColorPickerView) UIController.getInstance().signalArray
								.get(fIndex);
						if ( cp.getViewIndex() != fIndex ) {
							haltPolling = true;
						} else {
							haltPolling = false;
                        forResponse = needsResponse;
                    }
                }

					sendAndGetResponse(updatepacket, forResponse);
					// After a send without waiting, the poll timer restarts, so the next poll
					// comes a full rate interval later.
					if ( ! forResponse ) {
						lastPoll = System.currentTimeMillis();
					}
				}
				else if ((System.currentTimeMillis() - lastPoll) >= rate && ! haltPolling )  {
					pollPayload[2] = Utils.intToByte(fields);
					sendReqPoll(pollPayload, false);
					lastPoll = System.currentTimeMillis();
				}

				if (!isInterrupted()) {
					try {
						// A 1 ms pause per pass; an interrupt here restores the flag and leaves
						// the loop.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}

		}

		public void cancel() {
			cancel(false);
		}

		/**
		 * With wait true, also blocks in join until run returns.
		 */
		public void cancel(boolean wait) {
			interrupt();
			if (wait) {
				try {
					join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public PollThread getmPollThread() {
		return mPollThread;
	}

	public void setmPollThread(PollThread mPollThread) {
		BluetoothPacketHandler.mPollThread = mPollThread;
	}

	public Activity getmActivity() {
		return mActivity;
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	/**
	 * Built with only a callback, so it runs on the looper of the thread that created the
	 * singleton; returning false lets the Handler's own handleMessage run as well, which does
	 * nothing here.
	 */
	final private Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {

			// 81: state change, 82: device name, 83: toast
			switch (msg.what) {
				case ApplicationController.MESSAGE_STATE_CHANGE:
					handleStateChange(msg);
					ApplicationController.mUIController.refreshStatus();
					break;
				case ApplicationController.MESSAGE_DEVICE_NAME:
					handleDeviceName(msg);
					break;
				case ApplicationController.MESSAGE_TOAST:
					handleMessageToast(msg);
					break;
				default:
					// Any other message code is treated as a device response packet.
					handleEZBluePacket(msg);
					break;
			}

			return false;
		}

	});

	/**
	 * Dismisses the connecting dialog; if Cancel was pressed, stops the service, otherwise
	 * refreshes status and opens the main screen after a 100 ms pause.
	 */
	private void handleStateConnected() {
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
			while ( progDialog.isShowing() );
		}

		if (userCanceled) {
			if ( ApplicationController.mConnectionService != null)
				ApplicationController.mConnectionService.stop();
			return;
		}
		ApplicationController.mUIController.refreshStatus();

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Intent myMenu = new Intent();
		myMenu.setClass( getmActivity(), ActivityCCSEZBlue.class );
		getmActivity().startActivity(myMenu);

	}

	/**
	 * Only when the connecting dialog is still showing, so the attempt failed mid-connect, the
	 * saved last device is forgotten and a failure message offers the settings screen; status is
	 * refreshed in every case.
	 */
	private void handleStateListenNone() {
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
			SharedPreferences.Editor editor = ApplicationController.settings.edit();
			editor.remove( ApplicationController.SETTING_LASTDEVICE );
			editor.remove( ApplicationController.SETTING_LASTDEVICENAME );
			editor.remove( ApplicationController.SETTING_LASTDEVICETYPE );
			editor.apply();
			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent myMenu = new Intent();
          myMenu.setClass( getmActivity(), SettingsActivity.class );
          getmActivity().startActivity(myMenu);
        }
      };


      ApplicationController.mUIController.showMessage(
          getmActivity().getResources().getString( R.string.conFailTitle ),
          getmActivity().getResources().getString( R.string.conFailBody ),
          dialogListener );

		}
		ApplicationController.mUIController.refreshStatus();
	}

	private void handleStateChange(Message msg) {
		// 3: connected, 2: connecting, 1: listen, 0: none
		switch (msg.arg1) {
			case BluetoothServiceMerged.STATE_CONNECTED:
				handleStateConnected();
				break;
			case BluetoothServiceMerged.STATE_CONNECTING:
				// Each new attempt clears the previous cancel flag; the dialog cannot be dismissed
				// by back, only by its Cancel button.
				userCanceled = false;
				progDialog = new ProgressDialog(getmActivity(), ProgressDialog.THEME_HOLO_DARK);
				progDialog.setCancelable( false );
				progDialog.setTitle("");
				progDialog.setMessage("Connecting...");
				// Cancel button stops the connection attempt
				progDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if ( ApplicationController.mConnectionService != null)
									ApplicationController.mConnectionService.stop();
								userCanceled = true;
							}
						});
				progDialog.show();
				ApplicationController.mUIController.refreshStatus();
				break;
			case BluetoothServiceMerged.STATE_LISTEN:
			case BluetoothServiceMerged.STATE_NONE:
				if ( holdState == false ) {
					handleStateListenNone();
				}
				break;

		}

	}

	private void handleDeviceName(Message msg) {
		// Stores the connected device name sent with the message under DEVICE_NAME.
		ApplicationController.mConnectedDeviceName = msg.getData().getString( ApplicationController.DEVICE_NAME );
	}

	private void handleMessageToast(Message msg) {
		// Shows the message's TOAST text for a long duration on the current activity.
		Toast.makeText( getmActivity(), msg.getData().getString( ApplicationController.TOAST ), Toast.LENGTH_LONG ).show();

	}

}
