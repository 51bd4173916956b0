package com.teldafen.teldafen_sp8100.signal.analog;

import static org.junit.Assert.assertEquals;

import com.teldafen.teldafen_sp8100.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalogScalingTest {
    @Before
    @After
    public void reset() throws Exception {
        AppHarness.resetApp();
    }

    /** The string and percent shown for raw value val, config bytes as in the field file. */
    private static String shown(int flags, int scaling, int max, int min, int val) {
        byte[] c = {1, (byte) flags, (byte) scaling, (byte) (scaling >> 8), (byte) max, (byte) (max >> 8), (byte) min, (byte) (min >> 8)};
        String[] out = new String[1];
        new AnalogViewBase(RuntimeEnvironment.getApplication(), null, c, true, 1) {
            @Override
            public void setValue(int v, double actual, String str, double percent) {
                out[0] = str + " " + Math.round(percent * 10) / 10.0 + "%";
            }
        }.setFVAL(val);
        return out[0];
    }

    @Test
    public void scalesClampsAndFormats() {
        // No scaling: the raw value, no decimals, clamped to max.
        assertEquals("40 40.0%", shown(0, 0, 100, 0, 40));
        assertEquals("100 100.0%", shown(0, 0, 100, 0, 150));
        // Scaling 1000 of max 1000, 1 decimal (flags 02): 235 shows 23.5.
        assertEquals("23.5 23.5%", shown(2, 1000, 1000, 0, 235));
        // 2 decimals, min 200: the percent counts from min, a value below min shows min.
        assertEquals("3.00 50.0%", shown(4, 500, 1000, 200, 600));
        assertEquals("1.00 0.0%", shown(4, 500, 1000, 200, 100));
        // 3 decimals.
        assertEquals("0.005 0.5%", shown(6, 1000, 1000, 0, 5));
        // Scaling without decimal bits still shows one decimal.
        assertEquals("15.0 30.0%", shown(0, 50, 100, 0, 30));
    }
}
