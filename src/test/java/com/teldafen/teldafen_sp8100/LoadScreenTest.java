/*
 * Starts the app on the example field file with a connected device. It then checks that the
 * running screen built 19 field rows, shows the panel title, and shows a subtitle naming the
 * device model.
 */
package com.teldafen.teldafen_sp8100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldafen.teldafen_sp8100.misc.UIController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadScreenTest {
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.withExample();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the harness after each test so the next one starts from a fresh harness.
        h.stop();
    }

    @Test
    public void loadsTheDeviceScreen() {
        ActivityCCSEZBlue running = h.startAndConnect();
        assertEquals(19, UIController.getInstance().signalArray.size());
        assertEquals("Demo Panel", running.getSupportActionBar().getTitle().toString());
        assertTrue(running.getSupportActionBar().getSubtitle().toString().contains("SP8100"));
    }
}
