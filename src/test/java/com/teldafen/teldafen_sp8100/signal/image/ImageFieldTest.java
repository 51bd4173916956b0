package com.teldafen.teldafen_sp8100.signal.image;

import static com.teldafen.teldafen_sp8100.Rows.await;
import static com.teldafen.teldafen_sp8100.Rows.row;
import static com.teldafen.teldafen_sp8100.Rows.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.teldafen.teldafen_sp8100.AppHarness;
import com.teldafen.teldafen_sp8100.R;
import com.teldafen.teldafen_sp8100.SettingsActivity;
import com.teldafen.teldafen_sp8100.misc.ImagesCache;
import com.teldafen.teldafen_sp8100.signal.StringSignalView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ImageFieldTest {
    private AppHarness h;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        // Either field can still be null if a test fails early, and the stalled test never sets
        // server because its try-with-resources closes its own socket.
        if (h != null)
            h.stop();
        if (server != null)
            server.stop(0);
    }

    /** The width x height of the bitmap that an image view shows. */
    private static String size(ImageView v) {
        // Throws if the view has no drawable or a non-bitmap one, so the URL test waits for a
        // drawable before calling this.
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    private static String shown(int field) {
        // Assumes the image row's first child is the ImageView.
        return size((ImageView) ((ImageDeluxeView) row(field)).getChildAt(0));
    }

    /** Serves a 7x5 PNG on this machine; returns its URL. */
    private String serveImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 7x5 PNG; tests check only its size, which differs from the built-in images'
        // sizes.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            // The declared length matches the bytes written, so the client gets a fixed-length
            // body.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
    }

    @Test
    public void imagesButtonsAndLogo() throws Exception {
        String url = serveImage();
        // Rows are indexed in field order, so row(1) is the first image field and row(0) the
        // string header.
        h = AppHarness.withStandIn("config rate=200\n"
                + "field string 00 00 00 00 00 00 00 00 0 \"\" \"Images\\0\"\n"
                + "field image 04 00 00 00 00 00 00 00 1 \"\" \"logo\\0\"\n"
                + "field image 00 00 00 00 00 00 00 00 1 \"\" \"" + url + "\\0\"\n"
                + "field image 14 00 00 00 00 00 00 00 0 \"\" \"logo\\tbroken\\0\"\n"
                + "field image 34 00 00 00 00 00 00 00 0 \"\" \"circle\\0\"\n"
                + "field image 0C 00 00 00 00 00 00 00 0 \"\" \"circle\\0\"\n");
        h.startAndConnect();
        // 240x80 is the built-in logo; 7x5 below is the served PNG.
        assertEquals("240x80", shown(1));
        assertEquals("7x5", shown(2));
        // The download is also kept in the in-memory cache under its URL.
        assertNotNull(ImagesCache.getInstance().getImageFromMemCache(url));

        // A toggle image button shows its second (off) image until tapped.
        ImageDeluxeView toggle = row(3);
        // The text "logo\tbroken" gives two images split by a tab; the off image shows at 32x32.
        assertEquals("32x32", shown(3));
        // A touch that a parent cancels neither toggles nor sends.
        touch(toggle, MotionEvent.ACTION_DOWN, 1, 1);
        touch(toggle, MotionEvent.ACTION_CANCEL, 1, 1);
        assertEquals("32x32", shown(3));
        touch(toggle, MotionEvent.ACTION_DOWN, 1, 1);
        touch(toggle, MotionEvent.ACTION_UP, 1, 1);
        await("toggled on", () -> h.standIn.getValue(3) == 1 && shown(3).equals("240x80"));

        ImageDeluxeView push = row(4);
        touch(push, MotionEvent.ACTION_DOWN, 1, 1);
        // A push image sends 1 while held and 0 once released.
        await("pressed", () -> h.standIn.getValue(4) == 1);
        touch(push, MotionEvent.ACTION_UP, 1, 1);
        await("released", () -> h.standIn.getValue(4) == 0);

        // A logo image is not a row; the settings screen shows it.
        assertFalse(((ImageDeluxeView) row(5)).shouldBeAddedToEZView());
        SettingsActivity settings = AppHarness.launch(SettingsActivity.class, new Intent(h.running, SettingsActivity.class));
        assertEquals("12x12", size(settings.findViewById(R.id.logo_image)));
    }

    @Test
    public void urlImageAfterAutoConnectOnStart() throws Exception {
        String url = serveImage();
        h = AppHarness.withStandIn("config rate=200\n"
                + "field string 00 00 00 00 00 00 00 00 0 \"\" \"Images\\0\"\n"
                + "field image 00 00 00 00 00 00 00 00 1 \"\" \"" + url + "\\0\"\n"
                + "field string 00 00 00 00 00 00 00 00 0 \"Level\" \"1\\0\"\n");
        // This exercises the auto-connect path rather than startAndConnect.
        h.autoConnect();
        // The download runs asynchronously, so wait for a drawable before reading its size.
        await("downloaded", () -> ((ImageView) ((ImageDeluxeView) row(1)).getChildAt(0)).getDrawable() != null);
        assertEquals("7x5", shown(1));
        // Changing field 2's text and value and then seeing "2" shows that polling still runs
        // after the image loads.
        h.standIn.setExtended(2, "2\0".getBytes());
        h.standIn.setValue(2, 1);
        await("still polling", () -> ((TextView) ((StringSignalView) row(2)).getRightView()).getText().toString().equals("2"));
    }

    /**
     * The timeout keeps a hung screen from blocking the test run.
     */
    @Test(timeout = 30000)
    public void stalledImageServerDoesNotHoldTheScreen() throws Exception {
        // The system takes the connections (image and background), but nothing ever answers.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            long start = System.currentTimeMillis();
            h = AppHarness.withStandIn("config rate=200\n"
                    + "field string 00 00 00 00 00 00 00 00 0 \"\" \"Images\\0\"\n"
                    + "field image 00 00 00 00 00 00 00 00 1 \"\" \"http://127.0.0.1:" + stalled.getLocalPort() + "/pic.png\\0\"\n"
                    + "field string 00 00 00 00 00 00 00 00 0 \"Level\" \"1\\0\"\n"
                    + "field style 00 00 00 00 00 00 00 00 0 \"\" 06 00 0000 \"http://127.0.0.1:" + stalled.getLocalPort() + "/bg.png\\0\"\n");
            h.startAndConnect();
            h.standIn.setExtended(2, "2\0".getBytes());
            h.standIn.setValue(2, 1);
            await("still polling", () -> ((TextView) ((StringSignalView) row(2)).getRightView()).getText().toString().equals("2"));
            // A screen held by the download runs on only when the timeout interrupts it.
            assertTrue("screen held", System.currentTimeMillis() - start < 20000);
            // The URL image never arrives, so the row keeps its 32x32 image.
            assertEquals("32x32", shown(1));
        }
    }
}
