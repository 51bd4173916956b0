/*
 * The SP8100 is a hardware device; this is a plain stand-in that lets the app's code run in
 * tests. It takes the app's RFCOMM socket (Robolectric hands out one shared socket per test),
 * reads the app's frames with CCSPacket and answers each request from its own table of fields
 * and their current values, loaded from a field file (format in FieldFile).
 */
package com.teldafen.teldafen_sp8100.stub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.packet.BluetoothPacketHandler;
import com.teldafen.teldafen_sp8100.packet.CCSPacket;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

public class StandInSP8100 {
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final FieldFile file;
    private int authLevel;
    private PipedInputStream fromApp;
    private PipedOutputStream toApp;
    private Thread thread;
    private volatile boolean running;

    private StandInSP8100(FieldFile file) {
        this.file = file;
        authLevel = file.auth;
    }

    public static StandInSP8100 load(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.ISO_8859_1)) {
            return load(reader);
        }
    }

    public static StandInSP8100 load(Reader reader) throws IOException {
        return new StandInSP8100(FieldFile.parse(reader));
    }

    /** Takes the app's socket and starts serving it until stop(). */
    public void attach(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
        ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
        fromApp = shadow.getOutputStreamSink();
        toApp = shadow.getInputStreamFeeder();
        running = true;
        thread = new Thread(this::serve, "StandInSP8100");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the serving thread; the app's reads then fail as on a lost link. */
    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    public synchronized int getValue(int index) {
        return file.fields.get(index).value;
    }

    public synchronized void setValue(int index, int value) {
        file.fields.get(index).value = value & 0xFFFF;
    }

    public synchronized byte[] getExtended(int index) {
        return file.fields.get(index).extended.clone();
    }

    public synchronized void setExtended(int index, byte[] data) {
        file.fields.get(index).extended = data.clone();
    }

    /**
     * This thread is the only writer of the app's input pipe and stays alive until stop(), so the
     * app's reads do not fail. Reading the app's pipe fails while the app's last writing thread is
     * gone; the app's next write revives it, so a failed read is retried.
     */
    private void serve() {
        while (running) {
            try {
                int b = fromApp.read();
                if (b != ApplicationController.SOF) {
                    if (b < 0)
                        pause();
                    continue;
                }
                CCSPacket request = new CCSPacket().retrievePacket(fromApp);
                if (!request.compareCS())
                    continue;
                byte[] reply = answer(request);
                if (reply != null) {
                    toApp.write(reply);
                    toApp.flush();
                }
            } catch (IOException e) {
                pause();
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException ignore) {
        }
    }

    /** Builds the reply frame for one request, with the request's seq; null when none is due. */
    private synchronized byte[] answer(CCSPacket request) {
        byte[] p = request.getPayload();
        byte cmd;
        byte[] out;
        FieldFile.Field f;
        switch (request.getCmd()) {
            case ApplicationController.REQ_CONFIG:
                // [0] 0, [1..2] field count, [3] auth level, [5..6] poll rate, then fg, bg and app RGB
                cmd = ApplicationController.RES_CONFIG;
                out = new byte[16];
                put16(out, 1, file.fields.size());
                out[3] = (byte) authLevel;
                put16(out, 5, file.rate);
                putRgb(out, 7, file.fg);
                putRgb(out, 10, file.bg);
                putRgb(out, 13, file.app);
                break;
            case ApplicationController.REQ_FIELD:
                // [0..1] index, [2] type, [3..10] config, then the title, 0-terminated
                if ((f = field(p)) == null)
                    return null;
                cmd = ApplicationController.RES_FIELD;
                out = new byte[11 + f.title.length + 1];
                put16(out, 0, get16(p, 0));
                out[2] = (byte) f.type;
                System.arraycopy(f.config, 0, out, 3, 8);
                System.arraycopy(f.title, 0, out, 11, f.title.length);
                break;
            case ApplicationController.REQ_EXTENDED:
                if ((f = field(p)) == null)
                    return null;
                cmd = ApplicationController.RES_EXTENDED;
                out = extendedReply(get16(p, 0), f);
                // Bit 0 of a string's or spacer's value asks the app for the text; it is sent now.
                if (f.type == ApplicationController.FIELD_TYPE_STRING
                        || f.type == ApplicationController.FIELD_TYPE_SPACER)
                    f.value &= ~1;
                break;
            case ApplicationController.REQ_POLL: {
                // [0..1] first, [2] count, [3..4] status 0, then each value, little-endian
                int first = get16(p, 0);
                int count = Math.max(0, Math.min(p[2] & 0xFF, file.fields.size() - first));
                cmd = ApplicationController.RES_POLL;
                out = new byte[5 + 2 * count];
                put16(out, 0, first);
                out[2] = (byte) count;
                for (int i = 0; i < count; i++)
                    put16(out, 5 + 2 * i, file.fields.get(first + i).value);
                break;
            }
            case ApplicationController.REQ_UPDATE:
                // [0..1] index, [2] mask, [3..4] value; answered in the poll layout
                if ((f = field(p)) == null)
                    return null;
                f.value = BluetoothPacketHandler.SendReqUpdateMask.doMask(p[2], f.value, get16(p, 3)) & 0xFFFF;
                cmd = ApplicationController.RES_UPDATE;
                out = new byte[7];
                put16(out, 0, get16(p, 0));
                out[2] = 1;
                put16(out, 5, f.value);
                break;
            case ApplicationController.REQ_UPEXT:
                // [0..1] index, then the text as sent, which becomes the extended data
                if ((f = field(p)) == null)
                    return null;
                f.extended = Arrays.copyOfRange(p, 2, p.length);
                cmd = ApplicationController.RES_UPEXT;
                out = extendedReply(get16(p, 0), f);
                break;
            case ApplicationController.REQ_LOGIN: {
                // The password is compared up to its first 0 byte, if any.
                int n = 0;
                while (n < p.length && p[n] != 0)
                    n++;
                boolean granted = new String(p, 0, n, StandardCharsets.ISO_8859_1).equals(file.password);
                authLevel = granted ? file.login : 1;
                cmd = ApplicationController.RES_LOGIN;
                out = new byte[] {(byte) (granted ? 1 : 0), (byte) authLevel};
                break;
            }
            default:
                return null;
        }
        return new CCSPacket(request.getSeq(), cmd, out, (byte) 0).convertToSend();
    }

    /** [0] index (the app reads only this byte), [1] 0, [2..3] status 0, then the extended data. */
    private static byte[] extendedReply(int index, FieldFile.Field f) {
        byte[] out = new byte[4 + f.extended.length];
        out[0] = (byte) index;
        System.arraycopy(f.extended, 0, out, 4, f.extended.length);
        return out;
    }

    /** The field named by the payload's first two bytes, or null when the table has none. */
    private FieldFile.Field field(byte[] p) {
        int index = get16(p, 0);
        return index < file.fields.size() ? file.fields.get(index) : null;
    }

    private static int get16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void putRgb(byte[] b, int at, int rgb) {
        b[at] = (byte) (rgb >> 16);
        b[at + 1] = (byte) (rgb >> 8);
        b[at + 2] = (byte) rgb;
    }
}
