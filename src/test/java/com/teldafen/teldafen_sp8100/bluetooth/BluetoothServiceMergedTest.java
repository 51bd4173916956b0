package com.teldafen.teldafen_sp8100.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.*;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teldafen.teldafen_sp8100.ActivityCCSEZBlue;
import com.teldafen.teldafen_sp8100.AppHarness;
import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.packet.CCSPacket;
import com.teldafen.teldafen_sp8100.signal.SignalViewInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceMergedTest {
    private AppHarness h;
    /**
     * The messages that reached recorder, in order of arrival.
     */
    private final List<Message> got = new ArrayList<>();
    private final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            // The message is copied because the looper recycles the original after handleMessage
            // returns.
            got.add(Message.obtain(m));
        }
    };

    @Before
    public void setUp() throws Exception {
        h = AppHarness.withStandIn("field string 00 00 00 00 00 00 00 00 0 \"\" \"T\\0\"\n"
                + "field analog 01 00 00 00 E8 03 00 00 1234 \"A\"\n");
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    private BluetoothServiceMerged service(Context context, Handler handler) {
        // The assignment's value is returned, so the caller and the shared slot hold the same
        // service.
        return ApplicationController.mConnectionService = new BluetoothServiceMerged(context, handler);
    }

    private String whats() {
        StringBuilder sb = new StringBuilder();
        for (Message m : got)
            sb.append(m.what).append(':').append(m.arg1).append(' ');
        // For example, "81:2 82:0", with entries separated by single spaces.
        return sb.toString().trim();
    }

    private static byte[] frame(int cmd, byte... payload) {
        // Builds a framed packet the way the device would send it, so the test can feed raw bytes
        // to the service.
        return new CCSPacket((byte) 0, (byte) cmd, payload, (byte) 0).convertToSend();
    }

    @Test
    public void connectsExchangesPacketsAndLosesTheLink() throws Exception {
        // A plain activity hosts the progress dialog and records the activity the service starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationController.mPacketHandler.setActivity(activity);
        ApplicationController.mUIController = UIController.getInstance();
        // Messages go through the packet handler's real handler, the path the app itself uses.
        BluetoothServiceMerged s = service(activity, ApplicationController.mPacketHandler.getHandler());
        s.connect(h.device);
        // Starting the running screen is the sign that the connection finished.
        assertTrue(AppHarness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        // The service reaches state 3 once connected; the failed case below ends in state 1.
        assertEquals(3, s.getState());
        assertEquals("SP8100", ApplicationController.mConnectedDeviceName);
        assertEquals("Connecting...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The progress dialog was shown with its message and is closed again by now.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityCCSEZBlue.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Unrequested poll replies reach the handler; the one whose checksum fails is dropped.
        List<Integer> shown = new ArrayList<>();
        // Slot 0 is empty and slot 1 records every value handed to setFVAL.
        UIController.getInstance().signalArray = new ArrayList<>(Arrays.asList(null, new SignalViewInterface() {
            public void setFEXTENDED(byte[] data) {}
            public void setFVAL(int value) { shown.add(value); }
            public void setViewIndex(int index) {}
            public void remove() {}
        }));
        // Bytes written to the feeder come out of the input stream the service reads.
        OutputStream feed = shadowOf(h.device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        byte[] bad = frame(0x42, (byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 111, (byte) 0);
        // A bit of byte 8 is flipped so the frame fails its checksum and its value 111 never
        // reaches the row.
        bad[8] ^= 0x10;
        feed.write(bad);
        feed.write(frame(0x42, (byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 222, (byte) 0));
        // The valid frame's value is shown without any request for it.
        assertTrue(AppHarness.waitFor(() -> !shown.isEmpty(), 5000));

        // The answer to the awaited request is kept for getRespPacket, not handed on.
        CCSPacket poll = new CCSPacket().buildPacket((byte) 2, new byte[] {0, 0, 2});
        // The awaited command is set before the write so the reply cannot arrive first and be
        // handed on.
        s.setWaitCmd(poll);
        s.write(poll);
        Message[] resp = new Message[1];
        assertTrue(AppHarness.waitFor(() -> (resp[0] = s.getRespPacket()) != null, 5000));
        assertEquals(0x42, resp[0].what);
        // The reply's what is its command code, 0x42, and obj holds its data bytes.
        assertArrayEquals(new byte[] {0, 0, 2, 0, 0, 0, 0, (byte) 0xD2, 4}, (byte[]) resp[0].obj);
        AppHarness.idleFor(200);
        // After idling, only 222 has been shown, so the awaited reply did not reach setFVAL.
        assertEquals(Arrays.asList(222), shown);

        h.standIn.stop();
        assertTrue(AppHarness.waitFor(() -> s.getState() == 1
                && "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void bleWritesInPiecesAndReassemblesNotifications() throws Exception {
        // The permission is granted so the GATT calls made on connect pass their checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // An LE device type makes connect open a GATT connection instead of a socket.
        shadowOf(h.device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothServiceMerged s = service(RuntimeEnvironment.getApplication(), recorder);
        s.connect(h.device);
        BluetoothGatt gatt = shadowOf(h.device).getBluetoothGatts().get(0);
        // A service with a writable characteristic for sending and a notifying one for receiving;
        // the notifying one needs its descriptor for notifications to be turned on.
        BluetoothGattService uart = new BluetoothGattService(
                UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), 0));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        ShadowBluetoothGatt sg = shadowOf(gatt);
        sg.addDiscoverableService(uart);
        sg.allowCharacteristicNotification(tx);
        // Reports the connection through the shadow, which runs the service's connect and
        // discovery handling.
        sg.notifyConnection(AppHarness.ADDRESS);
        assertTrue(s.isBLEConnection());
        assertEquals(3, s.getState());

        // The app's callback is kept so the wrapper below can pass each write on to it.
        BluetoothGattCallback app = sg.getGattCallback();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        List<Integer> sizes = new ArrayList<>();
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                sizes.add(c.getValue().length);
                pieces.write(c.getValue(), 0, c.getValue().length);
                // Forwarded so the service's own handling of each completed write still runs.
                app.onCharacteristicWrite(g, c, status);
            }
        });
        byte[] payload = new byte[40];
        for (int i = 0; i < payload.length; i++)
            payload[i] = (byte) i;
        CCSPacket out = new CCSPacket((byte) 1, (byte) 6, payload, (byte) 0);
        s.write(out);
        // A 40-byte payload makes a 45-byte frame, sent as pieces of 20, 20 and 5 bytes; joined
        // together, the pieces equal the whole frame.
        assertEquals(Arrays.asList(20, 20, 5), sizes);
        assertArrayEquals(out.convertToSend(), pieces.toByteArray());

        byte[] in = frame(0x44, payload);
        for (int i = 0; i < in.length; i += 7)
            app.onCharacteristicChanged(gatt, tx, Arrays.copyOfRange(in, i, Math.min(in.length, i + 7)));
        assertTrue(AppHarness.waitFor(() -> got.size() == 4, 5000));
        // Message 81 carries the state in arg1 (2, then 3), 82 carries the device name, and 68 is
        // the frame's command 0x44 with the rebuilt payload.
        assertEquals("81:2 82:0 81:3 68:0", whats());
        assertEquals("SP8100", got.get(1).getData().getString(ApplicationController.DEVICE_NAME));
        assertArrayEquals(payload, (byte[]) got.get(3).obj);
    }

    @Test
    public void failedConnectReportsAndReturnsToListen() throws Exception {
        h.device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // the shadow's connect() then throws
        BluetoothServiceMerged s = service(RuntimeEnvironment.getApplication(), recorder);
        s.connect(h.device);
        assertTrue(AppHarness.waitFor(() -> got.size() == 3, 5000));
        // The connect fails: the state goes to 2, a message with the failure text follows, and the
        // state falls back to 1.
        assertEquals("81:2 83:0 81:1", whats());
        assertEquals("Unable to connect device", got.get(1).getData().getString(ApplicationController.TOAST));
        assertEquals(1, s.getState());
    }
}
