package com.teldafen.teldafen_sp8100;

import static com.teldafen.teldafen_sp8100.Rows.await;
import static com.teldafen.teldafen_sp8100.Rows.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.teldafen.teldafen_sp8100.misc.AuthController;
import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.packet.BluetoothPacketHandler;
import com.teldafen.teldafen_sp8100.signal.StringSignalView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        // No harness is built here because each test passes its own granted level to logIn.
        AppHarness.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        // The harness is null when a test fails before logIn assigns it.
        if (h != null)
            h.stop();
    }

    /**
     * A ClassCastException fails the test if slot 1 holds a row of another kind.
     */
    private static boolean editable() {
        return ((StringSignalView) row(1)).getRightView() instanceof EditText;
    }

    /**
     * A device that needs a login and answers a right password with the given level: the login
     * screen opens for a result, the password is typed and sent, and the host returns to the
     * running screen (restart, start, the result, resume), which then reloads its fields.
     */
    private IntentForResult request;

    /**
     * Becomes true once a matching request has been seen, and stays true on later calls.
     */
    private boolean loginAsked() {
        IntentForResult r;
        // Each call removes one started request, so the loop drains the queue and keeps the last
        // login request found.
        while ((r = shadowOf(h.running).getNextStartedActivityForResult()) != null)
            if (r.intent.getComponent().getClassName().equals(ActivityLogin.class.getName()))
                request = r;
        return request != null;
    }

    private void logIn(int grants, String password) throws Exception {
        // The same two fields serve every test; only the level the device grants for the right
        // password changes.
        h = AppHarness.withStandIn("config auth=2 password=1234 login=" + grants + " rate=200\n"
                + "field string 00 00 00 00 00 00 00 00 0 \"\" \"Locked\\0\"\n"
                + "field string 02 00 00 00 00 00 00 00 0 \"Name\" \"Tank\\0\"\n");
        h.startAndConnect();
        // Field 1 is not editable before the user logs in.
        assertFalse(editable());
        await("login asked", this::loginAsked);
        ActivityLogin login = AppHarness.launch(ActivityLogin.class, request.intent);
        // The running screen is covered as it would be with the login screen over it, so returnTo
        // can drive it back to the front.
        AppHarness.cover(h.running);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // The login screen finishes after the click for both right and wrong passwords, so the
        // wrong-password test gets past this wait too.
        await("answered", login::isFinishing);

        AppHarness.close(login);
        // The old row object is kept so the wait below can tell that field 1 was rebuilt and not
        // merely left in place.
        Object before = row(1);
        AppHarness.returnTo(h.running, request.intent, login);
        // Waits for all three signs of a finished reload: both fields back, a new row object in
        // slot 1, and the poll thread running again.
        await("fields reloaded", () -> UIController.getInstance().signalArray.size() == 2 && row(1) != before
                && BluetoothPacketHandler.mPollThread != null);
    }

    @Test
    public void rightPasswordGivesFullAccess() throws Exception {
        logIn(0, "1234");
        // Level 0 from the device means full access.
        assertEquals(0, AuthController.getInstance().getAuthLevel());
        assertFalse(AuthController.getInstance().getReadOnly());
        assertTrue(editable());
    }

    @Test
    public void deviceMayGrantReadOnlyAccess() throws Exception {
        logIn(1, "1234");
        // Level 1 is kept and turns the app read-only.
        assertEquals(1, AuthController.getInstance().getAuthLevel());
        assertTrue(AuthController.getInstance().getReadOnly());
        assertFalse(editable());
    }

    @Test
    public void wrongPasswordIsRefusedAndReadOnly() throws Exception {
        // The reload still completes after a refused password, so the checks below see the final
        // state.
        logIn(0, "0000");
        assertEquals("Password Incorrect", ShadowToast.getTextOfLatestToast());
        assertTrue(AuthController.getInstance().getReadOnly());
        assertFalse(editable());
    }
}
