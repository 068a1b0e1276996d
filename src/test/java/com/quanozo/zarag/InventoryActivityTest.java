/*
 * Robolectric tests of the inventory flow. Inventory mode and an inventory number are saved before
 * each test. The screen is then driven by typed Enter keys and scanner broadcasts while
 * Device.waitFor polls for the network replies. The first test starts at the login screen, follows
 * its intent into InventoryActivity and checks that two counts reach the server. The second checks
 * that an unknown code and an empty or zero quantity send nothing.
 */
package com.quanozo.zarag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InventoryActivityTest {

    /**
     * The inventory number saved in setUp; the title and the server's count map are checked
     * against it.
     */
    private static final String INV = "TINV_20240115_1_1_1";
    private Device device;
    private GlobalState gs;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        gs = (GlobalState) RuntimeEnvironment.getApplication();
        // tipInventariere and subdeviziune are saved as JSON numbers, so InventoryActivity reads
        // them through optString and sends 1 for each.
        gs.updatePreferences(new JSONObject("{\"workingMode\":\"2\",\"companyId\":\"1\",\"sediuId\":\"1\",\"sediuName\":\"ATG\","
                + "\"companieName\":\"ATG\",\"tipInventariere\":0,\"subdeviziune\":0,\"inventNumber\":\"" + INV + "\"}"));
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    private static void enter(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void loginOpensInventoryAndTwoProductsAreCounted() throws Exception {
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = lc.get();
        enter(login.findViewById(R.id.contact_id), "1001");
        Intent[] next = new Intent[1];
        // The started intent is kept in a one-element array because a lambda may only change the
        // contents of an effectively final variable.
        Device.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(InventoryActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The login screen finishes its lifecycle before the next activity is built from the
        // intent it started.
        lc.pause().stop().destroy();
        InventoryActivity a = Robolectric.buildActivity(InventoryActivity.class, next[0]).setup().get();
        assertTrue(a.getTitle().toString().contains(INV));
        EditText code = a.findViewById(R.id.barcode), cant = a.findViewById(R.id.cantitate);
        TextView name = a.findViewById(R.id.product_name);

        enter(code, "2000000000015");
        Device.waitFor(() -> name.getText().toString().equals("Filtru ulei"));
        enter(cant, "3");
        // An emptied barcode field shows that saveCount got a success reply and reset the form.
        Device.waitFor(() -> code.getText().length() == 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Filtru ulei"));
        assertEquals("", cant.getText().toString());

        device.scanner.scan("2000000000022");
        Device.waitFor(() -> name.getText().toString().equals("Garnitura filtru"));
        // A decimal quantity passes the check and is stored by the server as 2.5.
        enter(cant, "2.5");
        // getOrDefault with an empty map keeps the check from failing on null while no count for
        // INV is stored.
        Device.waitFor(() -> device.server.inventoryCounts.getOrDefault(INV, Map.of()).size() == 2);
        assertEquals(Map.of("2000000000015", 3.0, "2000000000022", 2.5), device.server.inventoryCounts.get(INV));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(1, settings.getIntExtra("accessSettings", 0));
    }

    @Test
    public void unknownCodeAndEmptyOrZeroQuantityAreRefused() throws Exception {
        // The seller is set directly instead of logging in, since saveCount sends its id.
        gs.setSellerData(1001, "Ion Popescu");
        InventoryActivity a = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        EditText code = a.findViewById(R.id.barcode), cant = a.findViewById(R.id.cantitate);
        enter(code, "2999999999999");
        // An unknown code clears the field once the toast shows.
        Device.waitFor(() -> "Barcod gresit!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", code.getText().toString());

        enter(code, "2000000000015");
        Device.waitFor(() -> ((TextView) a.findViewById(R.id.product_name)).getText().toString().equals("Filtru ulei"));
        for (String q : new String[]{"", "0"}) {
            // Reset so each round sees only its own toast; the refusal happens at once, so no
            // waiting is needed.
            ShadowToast.reset();
            enter(cant, q);
            assertEquals("Eroare! Introduceți cantitatea!", ShadowToast.getTextOfLatestToast());
        }
        // Neither refused quantity reached the server.
        assertTrue(device.server.inventoryCounts.isEmpty());
    }
}
