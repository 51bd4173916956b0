/*
 * Keeps the one connection to the SP8100, over classic Bluetooth (RFCOMM serial port) or Bluetooth
 * LE (a transparent-UART GATT service), and reports to the packet handler's Handler: every state
 * change as MESSAGE_STATE_CHANGE with the state in arg1, the connected device's name as
 * MESSAGE_DEVICE_NAME and the reason for a failed or lost connection as MESSAGE_TOAST. Received
 * frames are checked and turned into Messages with the command in what and the payload in obj: the
 * answer to the request named by setWaitCmd is kept for getRespPacket, every other one goes to the
 * Handler. The methods are synchronized, as the main, poll and config threads call them at once.
 */
package com.teldafen.teldafen_sp8100.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.packet.CCSPacket;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothServiceMerged
{
    private static final String TAG = "BluetoothServiceMerged";
    private static final boolean D = false;

    // Classic: serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // LE: Nordic UART Service; the app writes to RX and the device notifies on TX
    private static final UUID BLE_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID BLE_RX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID BLE_TX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    // Client characteristic configuration descriptor
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    // States: 0 none, 1 listen (ready), 2 connecting, 3 connected
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Context mContext;
    private final Handler mHandler;
    private int mState = STATE_NONE;

    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private OutputStream mOutStream;                    // Classic only

    private BluetoothGatt mGatt;                        // Non-null while an LE connection is tried or live
    private BluetoothGattCharacteristic mRxChar;
    private BleInputStream mBleIn;
    private final ArrayDeque<byte[]> mBleTxQueue = new ArrayDeque<>(); // Pieces waiting to be written
    private boolean mBleWriting = false;               // A piece is written and not yet confirmed

    // Set by setDeviceTypeName for the next connect()
    private int mDeviceType = BluetoothDevice.DEVICE_TYPE_UNKNOWN;
    private String mDeviceName;
    private String mConnectName;                        // Name reported once connected

    private int mWaitCmd = -1;                          // Request command whose answer is awaited, -1 none
    private Message mRespPacket;                        // That answer, until getRespPacket takes it

    public BluetoothServiceMerged(Context context, Handler handler) {
        mContext = context.getApplicationContext();
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(ApplicationController.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized boolean isBLEConnection() {
        return mGatt != null;
    }

    public int getDeviceType(BluetoothDevice device) {
        return device.getType();
    }

    public String getDeviceName(BluetoothDevice device) {
        return device.getName();
    }

    /**
     * Type and name saved with the last device; the type (when not unknown) chooses classic or LE
     * for the next connect(), and the name is shown when the device gives none.
     */
    public synchronized void setDeviceTypeName(int type, String name) {
        mDeviceType = type;
        mDeviceName = name;
    }

    /** Ends any connection and makes the service ready: state 1. */
    public synchronized void start() {
        closeAll();
        setState(STATE_LISTEN);
    }

    /** Ends any connection and its threads: state 0. */
    public synchronized void stop() {
        closeAll();
        setState(STATE_NONE);
    }

    public synchronized void connect(BluetoothDevice device) {
        if (D) Log.d(TAG, "connect to: " + device);
        closeAll();
        int type = (mDeviceType != BluetoothDevice.DEVICE_TYPE_UNKNOWN) ? mDeviceType : device.getType();
        mDeviceType = BluetoothDevice.DEVICE_TYPE_UNKNOWN;
        mConnectName = (device.getName() != null) ? device.getName() : mDeviceName;
        if (type == BluetoothDevice.DEVICE_TYPE_LE) {
            mGatt = device.connectGatt(mContext, false, mGattCallback);
        } else {
            mConnectThread = new ConnectThread(device);
            mConnectThread.start();
        }
        setState(STATE_CONNECTING);
    }

    /** Sends the packet; over LE in pieces of BLE_MAX_PACKET_SIZE, each after the last was written. */
    public synchronized void write(CCSPacket packet) {
        if (mState != STATE_CONNECTED) return;
        byte[] out = packet.convertToSend();
        if (mGatt != null) {
            for (int i = 0; i < out.length; i += ApplicationController.BLE_MAX_PACKET_SIZE) {
                mBleTxQueue.add(Arrays.copyOfRange(out, i, Math.min(out.length, i + ApplicationController.BLE_MAX_PACKET_SIZE)));
            }
            writeNextPiece();
        } else {
            try {
                mOutStream.write(out);
                mOutStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }
    }

    public synchronized void setWaitCmd(CCSPacket packet) {
        setWaitCmd(packet.getCmd() & 0xFF, packet.getSeq() & 0xFF);
    }

    /**
     * Awaits the answer (command cmd | 0x40) to the request with command cmd; seq is that request's
     * sequence number, only logged. -1 stops waiting. An answer kept from before is dropped.
     */
    public synchronized void setWaitCmd(int cmd, int seq) {
        if (D) Log.d(TAG, "setWaitCmd " + cmd + " seq " + seq);
        mWaitCmd = cmd;
        mRespPacket = null;
    }

    public synchronized void clearWaitCmd() {
        setWaitCmd(-1, -1);
    }

    /** The awaited answer, handed over once, or null while none has come. */
    public synchronized Message getRespPacket() {
        Message msg = mRespPacket;
        mRespPacket = null;
        return msg;
    }

    // Stops every thread and the LE connection; callbacks from them are then ignored.
    private synchronized void closeAll() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mOutStream = null;
        if (mGatt != null) {
            BluetoothGatt gatt = mGatt;
            mGatt = null;
            gatt.disconnect();
            gatt.close();
        }
        mRxChar = null;
        mBleIn = null;
        mBleTxQueue.clear();
        mBleWriting = false;
        mRespPacket = null;
    }

    private void sendToast(String text) {
        Message msg = mHandler.obtainMessage(ApplicationController.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(ApplicationController.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    // Reports the connection made: name first, as the state change shows it.
    private synchronized void connected(ConnectedThread thread) {
        mConnectedThread = thread;
        mConnectedThread.start();
        Message msg = mHandler.obtainMessage(ApplicationController.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(ApplicationController.DEVICE_NAME, mConnectName);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    // The handler tells a failed attempt (2 -> 1) from a lost connection (3 -> 1) by its dialog.
    private synchronized void connectionFailed() {
        closeAll();
        sendToast("Unable to connect device");
        setState(STATE_LISTEN);
    }

    private synchronized void connectionLost() {
        closeAll();
        sendToast("Device connection was lost");
        setState(STATE_LISTEN);
    }

    // Keeps the answer to the awaited request, sends every other packet to the handler.
    private synchronized void received(ConnectedThread thread, CCSPacket packet) {
        if (thread != mConnectedThread) return;
        int cmd = packet.getCmd() & 0xFF;
        Message msg = mHandler.obtainMessage(cmd, packet.getPayload());
        if (mWaitCmd >= 0 && cmd == (mWaitCmd | 0x40)) {
            mRespPacket = msg;
        } else {
            mHandler.sendMessage(msg);
        }
    }

    private synchronized void writeNextPiece() {
        byte[] piece;
        while (!mBleWriting && (piece = mBleTxQueue.poll()) != null) {
            mRxChar.setValue(piece);
            mBleWriting = true;                         // Set first: onCharacteristicWrite may come at once
            if (!mGatt.writeCharacteristic(mRxChar)) mBleWriting = false;
        }
    }

    private synchronized void gattStateChanged(BluetoothGatt gatt, int status, int newState) {
        if (gatt != mGatt) return;
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (mState == STATE_CONNECTED) connectionLost(); else connectionFailed();
        }
    }

    // Turns on notifications of the TX characteristic; onDescriptorWrite completes the connection.
    private synchronized void gattServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != mGatt) return;
        BluetoothGattService service = gatt.getService(BLE_SERVICE_UUID);
        BluetoothGattCharacteristic tx = (service != null) ? service.getCharacteristic(BLE_TX_UUID) : null;
        mRxChar = (service != null) ? service.getCharacteristic(BLE_RX_UUID) : null;
        BluetoothGattDescriptor cccd = (tx != null) ? tx.getDescriptor(CCCD_UUID) : null;
        if (status != BluetoothGatt.GATT_SUCCESS || mRxChar == null || cccd == null) {
            connectionFailed();
            return;
        }
        gatt.setCharacteristicNotification(tx, true);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(cccd);
    }

    private synchronized void gattNotifying(BluetoothGatt gatt, int status) {
        if (gatt != mGatt || mState != STATE_CONNECTING) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectionFailed();
            return;
        }
        mBleIn = new BleInputStream();
        connected(new ConnectedThread(null, mBleIn));
    }

    private synchronized void gattWritten(BluetoothGatt gatt) {
        if (gatt != mGatt) return;
        mBleWriting = false;
        writeNextPiece();
    }

    private synchronized void gattReceived(BluetoothGatt gatt, byte[] value) {
        if (gatt == mGatt && mBleIn != null && value != null) mBleIn.feed(value);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            gattStateChanged(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            gattServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            gattNotifying(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            gattWritten(gatt);
        }

        // Before Android 13
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            gattReceived(gatt, characteristic.getValue());
        }

        // Android 13 and later
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            gattReceived(gatt, value);
        }
    };

    /**
     * Notification pieces in arrival order, read as one stream so the framing code reassembles
     * packets. A read blocks until a piece comes; an interrupt ends it with an IOException.
     */
    private static class BleInputStream extends InputStream {
        private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>();
        private byte[] mPiece = new byte[0];
        private int mPos = 0;

        void feed(byte[] piece) {
            mQueue.add(piece);
        }

        @Override
        public int read() throws IOException {
            while (mPos >= mPiece.length) {
                try {
                    mPiece = mQueue.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                mPos = 0;
            }
            return mPiece[mPos++] & 0xFF;
        }
    }

    /**
     * Opens the RFCOMM socket to the serial-port UUID and connects it; a failure, unless cancelled,
     * makes the service ready again (state 1).
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            setName("ConnectThread");
            BluetoothSocket socket = null;
            ConnectedThread connectedThread;
            try {
                socket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket = socket;
                socket.connect();
                connectedThread = new ConnectedThread(socket, new BufferedInputStream(socket.getInputStream()));
                synchronized (BluetoothServiceMerged.this) {
                    if (mConnectThread != this) {
                        socket.close();
                        return;
                    }
                    mConnectThread = null;
                    mOutStream = socket.getOutputStream();
                    connected(connectedThread);
                }
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                try {
                    if (socket != null) socket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "close() of socket failed", e2);
                }
                synchronized (BluetoothServiceMerged.this) {
                    if (mConnectThread == this) connectionFailed();
                }
            }
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * Reads frames: skips to SOF, lets CCSPacket read the rest up to EOF and drops frames whose
     * checksum fails. An IOException (or end of stream) means the connection is lost, unless this
     * thread was cancelled.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;         // Null over LE
        private final InputStream mmInStream;

        ConnectedThread(BluetoothSocket socket, InputStream in) {
            mmSocket = socket;
            mmInStream = in;
        }

        public void run() {
            setName("ConnectedThread");
            try {
                while (true) {
                    int b = mmInStream.read();
                    if (b < 0) throw new EOFException();
                    if (b != ApplicationController.SOF) continue;
                    CCSPacket packet = new CCSPacket().retrievePacket(mmInStream);
                    if (packet.compareCS()) {
                        received(this, packet);
                    } else if (D) {
                        Log.d(TAG, "checksum failed, cmd " + packet.getCmd());
                    }
                }
            } catch (IOException e) {
                if (D) Log.d(TAG, "read ended", e);
                synchronized (BluetoothServiceMerged.this) {
                    if (mConnectedThread == this) connectionLost();
                }
            }
        }

        void cancel() {
            interrupt();
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connected socket failed", e);
            }
        }
    }
}
