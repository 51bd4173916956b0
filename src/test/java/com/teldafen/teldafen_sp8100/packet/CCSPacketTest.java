package com.teldafen.teldafen_sp8100.packet;

import static org.junit.Assert.*;

import com.teldafen.teldafen_sp8100.AppHarness;
import com.teldafen.teldafen_sp8100.ApplicationController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class CCSPacketTest {
    @Before
    @After
    public void reset() throws Exception {
        AppHarness.resetApp();
    }

    private static CCSPacket read(byte[] frame) throws Exception {
        // The reader has taken the start flag already.
        return new CCSPacket().retrievePacket(new ByteArrayInputStream(frame, 1, frame.length - 1));
    }

    @Test
    public void framesEscapesAndChecksums() throws Exception {
        // seq 0x7E, cmd 3; checksum 0x7E^3^0x7E^0x7C^0x7D^0x7F = 0x7D: seq, payload and checksum are escaped.
        ApplicationController.seqValue = 0x7E;
        byte[] payload = {0x7E, 0x7C, 0x7D, 0x7F};
        CCSPacket p = new CCSPacket().buildPacket((byte) 3, payload);
        assertEquals(0x7F, ApplicationController.seqValue);
        assertEquals(0x7D, p.getCS());
        byte[] wire = p.convertToSend();
        assertArrayEquals(new byte[] {0x7E, 0x7C, 0x5E, 3, 0x7C, 0x5E, 0x7C, 0x5C, 0x7C, 0x5D, 0x7F, 0x7C, 0x5D, 0x7D}, wire);

        CCSPacket back = read(wire);
        assertEquals(0x7E, back.getSeq());
        assertEquals(3, back.getCmd());
        assertArrayEquals(payload, back.getPayload());
        assertTrue(back.compareCS());
        assertEquals(0x7C7E, back.getFIndex());

        wire[10] = 0x70;
        assertFalse(read(wire).compareCS());

        // No payload: five bytes; commands other than 1, 3, 4 and 6 name no field.
        ApplicationController.seqValue = 5;
        byte[] bare = new CCSPacket().buildPacket((byte) 2, null).convertToSend();
        assertArrayEquals(new byte[] {0x7E, 5, 2, 7, 0x7D}, bare);
        assertEquals(-1, read(bare).getFIndex());
        // A copy of an empty frame's invalid packet stays invalid.
        assertFalse(new CCSPacket(new CCSPacket(new byte[0])).compareCS());
        assertEquals(-1, new CCSPacket().buildPacket((byte) 2, new byte[] {9, 0, 1}).getFIndex());

        // A long payload (an UPEXT of a long text) is framed whole.
        byte[] text = new byte[200];
        java.util.Arrays.fill(text, (byte) 'a');
        byte[] longWire = new CCSPacket().buildPacket((byte) 6, text).convertToSend();
        assertEquals(205, longWire.length);
        assertArrayEquals(text, read(longWire).getPayload());
    }
}
