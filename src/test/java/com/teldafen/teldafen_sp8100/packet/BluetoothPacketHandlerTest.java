/*
 * Exercises the handler's outgoing request queue, read back through reqUpdateQueue, and the mask
 * arithmetic of SendReqUpdateMask. The first test queues updates, extended requests and UPEXTs for
 * a few fields and compares the rendered queue after each round. The second test feeds one pair of
 * old and new values through each mask mode.
 */
package com.teldafen.teldafen_sp8100.packet;

import static org.junit.Assert.assertEquals;

import com.teldafen.teldafen_sp8100.AppHarness;
import com.teldafen.teldafen_sp8100.misc.Utils;
import com.teldafen.teldafen_sp8100.packet.BluetoothPacketHandler.SendReqUpdateMask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPacketHandlerTest {
    @Before
    @After
    public void reset() throws Exception {
        AppHarness.resetApp();
    }

    /** The queue as cmd:field:value (the update's value, or the UPEXT's first text byte). */
    private static String queue(BluetoothPacketHandler ph) {
        StringBuilder sb = new StringBuilder();
        for (CCSPacket p : ph.reqUpdateQueue)
            sb.append(p.getCmd()).append(':').append(p.getFIndex()).append(':')
                    .append(p.getCmd() == 4 ? "" : p.getCmd() == 3 ? Utils.Make16(p.getPayload(), 3) : p.getPayload()[2])
                    .append(' ');
        return sb.toString().trim();
    }

    @Test
    public void queueReplacesSingleAndCapsUpdatesPerField() {
        BluetoothPacketHandler ph = BluetoothPacketHandler.getInstance();
        ph.queueReqUpdate(5, 1, 10, true);
        ph.queueReqExtended(5);
        ph.queueReqUpext(new byte[] {5, 0, 'a', 0});
        ph.queueReqUpdate(6, 1, 1, true);
        ph.queueReqUpdate(5, 1, 20, true);
        ph.queueReqExtended(5);
        ph.queueReqUpext(new byte[] {5, 0, 'b', 0});
        // By the end, field 5 keeps only its latest update, extended request and UPEXT, all after
        // field 6's update; 98 is 'b', the later UPEXT's text.
        assertEquals("3:6:1 3:5:20 4:5: 6:5:98", queue(ph));

        // Updates passed false pile up for one field, but only the last eight survive, so values 0
        // and 1 are gone.
        for (int v = 0; v < 10; v++)
            ph.queueReqUpdate(7, 2, v, false);
        assertEquals("3:6:1 3:5:20 4:5: 6:5:98 3:7:2 3:7:3 3:7:4 3:7:5 3:7:6 3:7:7 3:7:8 3:7:9", queue(ph));
        // An update passed true drops all eight queued updates for field 7 and leaves only the new
        // one.
        ph.queueReqUpdate(7, 1, 42, true);
        assertEquals("3:6:1 3:5:20 4:5: 6:5:98 3:7:42", queue(ph));
    }

    @Test
    public void doMask() {
        assertEquals(0x0F, SendReqUpdateMask.doMask(SendReqUpdateMask.SET, 0xF0, 0x0F));
        assertEquals(0xFF, SendReqUpdateMask.doMask(SendReqUpdateMask.OR, 0xF0, 0x0F));
        // 0xF0 AND 0x3C is 0x30, and 0xF0 XOR 0x3C is 0xCC.
        assertEquals(0x30, SendReqUpdateMask.doMask(SendReqUpdateMask.AND, 0xF0, 0x3C));
        assertEquals(0xCC, SendReqUpdateMask.doMask(SendReqUpdateMask.XOR, 0xF0, 0x3C));
        // Modes other than the four named ones leave the old value unchanged, as the cases for 0
        // and 5 show.
        assertEquals(0xF0, SendReqUpdateMask.doMask(0, 0xF0, 0x3C));
        assertEquals(0xF0, SendReqUpdateMask.doMask(5, 0xF0, 0x3C));
    }
}
