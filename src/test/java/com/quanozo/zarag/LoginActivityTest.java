/*
 * Robolectric tests of LoginActivity. A seller code comes from Enter in the field, a card-view tap
 * or a scanner broadcast, and is checked with the server. On success the saved workingMode picks
 * the next screen: 1 opens SaleActivity, 2 InventoryActivity and 3 BarcodeActivity. With no mode
 * saved, the settings screen opens with accessSettings set to 1. An empty or unknown code must
 * show a toast and leave the seller name empty.
 */
package com.quanozo.zarag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    private LoginActivity login(String mode) throws Exception {
        // A null mode saves nothing, leaving the settings as the application loaded them.
        if (mode != null) {
            ((GlobalState) RuntimeEnvironment.getApplication()).updatePreferences(new JSONObject().put("workingMode", mode));
        }
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static Intent next(LoginActivity login) throws Exception {
        // Waiting for finish() marks the login as done; getNextStartedActivity then takes the
        // started intent off the shadow's list.
        Device.waitFor(() -> login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void typedCodeLogsInAndOpensSettingsWhenNoModeIsSaved() throws Exception {
        LoginActivity login = login(null);
        EditText code = login.findViewById(R.id.contact_id);
        code.setText("1001");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent intent = next(login);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("accessSettings", 0));
        assertEquals("Ion Popescu", ((GlobalState) login.getApplication()).getSellerData()[1]);
        // The server also records one stats entry carrying the seller's name, sent asynchronously,
        // hence the wait.
        Device.waitFor(() -> device.server.stats.size() == 1);
        assertEquals("Ion Popescu", device.server.stats.get(0).get("seller_username"));
    }

    @Test
    public void cardTapAndScanOpenTheSavedModesScreen() throws Exception {
        LoginActivity login = login("1");
        ((EditText) login.findViewById(R.id.contact_id)).setText("1002");
        login.findViewById(R.id.cardView).performClick();
        assertEquals(SaleActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("Maria Rusu", ((GlobalState) login.getApplication()).getSellerData()[1]);

        // Each call saves the next mode and builds a new login screen, so one test also covers
        // modes 2 and 3 through scans.
        login = login("2");
        device.scanner.scan("1001");
        assertEquals(InventoryActivity.class.getName(), next(login).getComponent().getClassName());

        login = login("3");
        device.scanner.scan("1001");
        assertEquals(BarcodeActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void emptyOrUnknownCodeDoesNotLogIn() throws Exception {
        LoginActivity login = login("1");
        login.findViewById(R.id.cardView).performClick();
        // A tap with an empty field shows this prompt at once, without a request.
        assertEquals("Introduceti sau scanati codul personal", ShadowToast.getTextOfLatestToast());
        device.scanner.scan("9999");
        Device.waitFor(() -> "Logarea a eșuat!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login leaves the stored seller name at its empty default.
        assertEquals("", ((GlobalState) login.getApplication()).getSellerData()[1]);
    }
}
