/*
 * Checks the byte, bit, colour and string helpers in Utils against hand-worked values, resetting
 * the app through AppHarness before and after each test.
 */
package com.teldafen.teldafen_sp8100.misc;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.teldafen.teldafen_sp8100.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Before
    @After
    public void reset() throws Exception {
        AppHarness.resetApp();
    }

    @Test
    public void numbersAndBits() {
        // Little-endian from the offset: byte 1 is the low byte and 0xFF the high one, read
        // unsigned, so the result is 0xFF01 and not a negative number.
        assertEquals(0xFF01, Utils.Make16(new byte[] {9, 1, (byte) 0xFF}, 1));
        // 300 is 0x012C, so the two bytes come out low first; the three-byte case keeps the same
        // order.
        assertArrayEquals(new byte[] {0x2C, 0x01}, Utils.valueToByteArray(300, 2));
        assertArrayEquals(new byte[] {0x03, 0x02, 0x01}, Utils.valueToByteArray(0x010203, 3));
        assertEquals((byte) 0xC8, Utils.intToByte(200));
        assertEquals((byte) 0x34, Utils.intToByte(0x1234));
        assertTrue(Utils.bitTest((byte) 0x80, 7));
        assertFalse(Utils.bitTest((byte) 0x80, 6));
        // Bits count from the least significant one: 0x0104 has bits 2 and 8 set.
        assertTrue(Utils.bitTest(0x0104, 2));
        assertFalse(Utils.bitTest(0x0104, 1));
        byte[] dst = new byte[5];
        Utils.CopyBytes(dst, 1, new byte[] {1, 2, 3, 4}, 1, 3);
        assertArrayEquals(new byte[] {0, 2, 3, 4, 0}, dst);
        // The three bytes from offset 1 are taken as blue, green and red, in that order.
        assertEquals(Color.rgb(0xFF, 0x88, 0x00), Utils.bytesToColor(new byte[] {9, 0x00, (byte) 0x88, (byte) 0xFF}, 1));
    }

    @Test
    public void strings() {
        byte[] words = "Off\tLow\tHigh\0".getBytes();
        assertEquals("Off", Utils.bytesToString(words, 0));
        assertEquals("High", Utils.bytesToString(words, 2));
        // Only three tab-separated items come before the NUL, so index 3 gives null.
        assertNull(Utils.bytesToString(words, 3));
        assertEquals("Demo", Utils.bytesToString("Demo\0x".getBytes()));
        assertArrayEquals(new String[] {"a", "b"}, Utils.makeStrings("a\0\tb\0".getBytes()));
        assertArrayEquals(new byte[] {'a', 'b', 0}, Utils.stringToBytes("ab"));
        assertArrayEquals(new byte[] {'a', 'b'}, Utils.stringToBytes("abc", 2));
    }
}
