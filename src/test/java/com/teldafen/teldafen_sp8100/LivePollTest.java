package com.teldafen.teldafen_sp8100;

import static com.teldafen.teldafen_sp8100.Rows.await;
import static com.teldafen.teldafen_sp8100.Rows.row;
import static com.teldafen.teldafen_sp8100.Rows.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.teldafen.teldafen_sp8100.packet.BluetoothPacketHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePollTest {
    private static final int RATE = 3000;
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.withStandIn("config rate=" + RATE + "\n"
                + "field string 00 00 00 00 00 00 00 00 0 \"\" \"Live\\0\"\n"
                + "field analog 01 00 00 00 E8 03 00 00 5 \"A\"\n"
                + "field analog 01 00 00 00 E8 03 00 00 6 \"B\"\n");
    }

    @After
    public void tearDown() throws Exception {
        if (h != null)
            h.stop();
    }

    /**
     * Reads a field's row texts joined as the assertions expect, for example "A|5" for label A
     * with value 5.
     */
    private static String shown(int field) {
        return texts((View) row(field));
    }

    @Test
    public void pollsAtTheDeviceRateAndSendsQueuedUpdatesFirst() {
        h.startAndConnect();
        assertEquals("A|5", shown(1));
        assertEquals("B|6", shown(2));

        // The device's values change: the next poll shows them in every row.
        h.standIn.setValue(1, 11);
        h.standIn.setValue(2, 12);
        await("polled", () -> shown(1).equals("A|11") && shown(2).equals("B|12"));
        long polled = System.currentTimeMillis();

        // A queued update goes out at once, not after the next poll.
        h.standIn.setValue(1, 21);
        BluetoothPacketHandler.getInstance().queueReqUpdate(2, BluetoothPacketHandler.SendReqUpdateMask.SET, 22, true);
        await("update sent", () -> h.standIn.getValue(2) == 22);
        assertEquals("A|11", shown(1));

        // The next poll comes at the device's rate, not sooner.
        await("next poll", () -> shown(1).equals("A|21"));
        // The poll that shows 21 comes more than half the rate after the previous poll. An update
        // being sent does not bring it forward.
        assertTrue(System.currentTimeMillis() - polled > RATE / 2);
        assertEquals("B|22", shown(2));
    }

    @Test
    public void pollOfMoreThan127FieldsUpdatesThemAll() throws Exception {
        h.stop();
        StringBuilder fields = new StringBuilder("config rate=500\nfield string 00 00 00 00 00 00 00 00 0 \"\" \"Many\\0\"\n");
        // Indices 1 to 129 add 129 analog fields after the string field, so the last index is past
        // 127.
        for (int i = 1; i < 130; i++)
            fields.append("field analog 01 00 00 00 E8 03 00 00 0 \"F\"\n");
        h = AppHarness.withStandIn(fields.toString());
        h.startAndConnect();
        h.standIn.setValue(129, 7);
        await("polled", () -> shown(129).equals("F|7"));
    }
}
