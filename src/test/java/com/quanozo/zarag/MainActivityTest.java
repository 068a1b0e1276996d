/*
 * Robolectric tests of the settings screen opened with accessSettings set to 1. It lists companies
 * and sites from the server and reloads the sites when the company changes. It saves the choices
 * and opens the screen for the chosen working mode. In inventory mode an inventory number is also
 * required, either loaded from the server or generated from today's date and the chosen type. The
 * last test checks that the screen opens quickly when the server never answers and then reports
 * the connection error.
 */
package com.quanozo.zarag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;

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
public class MainActivityTest {

    private Device device;
    private GlobalState gs;

    @Before
    public void setUp() throws Exception {
        // The property is cleared in tearDown so it does not reach other test classes.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        device = new Device();
        gs = (GlobalState) RuntimeEnvironment.getApplication();
        gs.setSellerData(1001, "Ion Popescu");
    }

    @After
    public void tearDown() {
        device.server.stop();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private MainActivity settings() throws Exception {
        Intent i = new Intent(gs, MainActivity.class).putExtra("accessSettings", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        Spinner company = main.findViewById(R.id.companySelector), site = main.findViewById(R.id.sediuSelector);
        // The two spinners fill from separate server replies, so the wait covers both.
        Device.waitFor(() -> company.getCount() > 0 && site.getCount() > 0);
        Thread.sleep(300); // the sites are asked for again once the company is selected
        // Runs the looper so the repeated site reply is applied before the spinners are read.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String items(Spinner s) {
        // Appends every item with a trailing semicolon, e.g. two items give "A;B;", so a whole
        // list compares as one string.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.getCount(); i++) {
            b.append(s.getItemAtPosition(i)).append(';');
        }
        return b.toString();
    }

    @Test
    public void settingsAreSavedKeptAndOpenTheChosenScreen() throws Exception {
        MainActivity main = settings();
        assertEquals("Ion Popescu", ((TextView) main.findViewById(R.id.consultantName)).getText().toString());
        Spinner company = main.findViewById(R.id.companySelector), site = main.findViewById(R.id.sediuSelector);
        assertEquals("ATG;AGROTEHNICA;", items(company));
        assertEquals("ATG;PETRICANI;", items(site));
        company.setSelection(1);
        // Picking the second company must replace the site list with that company's sites.
        Device.waitFor(() -> items(site).equals("BALTI;"));
        main.findViewById(R.id.saveConfig).performClick();
        // With no mode chosen, saving opens SaleActivity.
        assertEquals(SaleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ((RadioGroup) main.findViewById(R.id.workModeGroup)).check(R.id.workingModeBarcode);
        main.findViewById(R.id.saveConfig).performClick();
        assertEquals(BarcodeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A new GlobalState on the same base context runs onCreate again and so reads config.json
        // from disk, showing the settings were written and not only kept in memory.
        GlobalState restarted = new GlobalState() {{ attachBaseContext(gs.getBaseContext()); }};
        restarted.onCreate();
        JSONObject p = restarted.getPreferences();
        // Barcode mode is saved as "3", and the site id and name follow the company picked above.
        assertEquals("3", p.getString("workingMode"));
        assertEquals("2", p.getString("companyId"));
        assertEquals("5", p.getString("sediuId"));
        assertEquals("BALTI", p.getString("sediuName"));
    }

    @Test
    public void inventoryNumbersLoadGenerateAndAreRequired() throws Exception {
        // Inventory mode is preset so the screen asks for an inventory number on save.
        gs.updatePreferences(new JSONObject().put("workingMode", "2"));
        MainActivity main = settings();
        EditText number = main.findViewById(R.id.inventNumber);
        main.findViewById(R.id.saveConfig).performClick();
        // Saving with no number is refused with a toast and starts nothing.
        assertEquals("Eroare! Introduceti sau selectati numarul inventarierei", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        Spinner numbers = main.findViewById(R.id.numarInvetariereSelect);
        main.findViewById(R.id.loadInventNumbers).performClick();
        Device.waitFor(() -> numbers.getCount() > 0);
        assertEquals("TINV_20240115_1_1_1;TINV_20240301_1_1_1;", items(numbers));
        // Loading fills the spinner and copies its first entry into the text field.
        assertEquals("TINV_20240115_1_1_1", number.getText().toString());

        // Built the same way as the generator, so the expected number matches on any day.
        String today = DateFormat.format("yyyyMMdd", new Date()).toString();
        main.findViewById(R.id.generateInventNumber).performClick();
        assertEquals("TINV_" + today + "_1_1_1", number.getText().toString());
        ((Spinner) main.findViewById(R.id.tipInventariere)).setSelection(1);
        main.findViewById(R.id.generateInventNumber).performClick();
        assertEquals("PINV_" + today + "_1_1_1", number.getText().toString());

        main.findViewById(R.id.saveConfig).performClick();
        assertEquals(InventoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The generated number and type position 1 are saved as strings.
        assertEquals("PINV_" + today + "_1_1_1", gs.getPreferencesString("inventNumber", ""));
        assertEquals("1", gs.getPreferencesString("tipInventariere", ""));
    }

    @Test
    public void settingsOpenWithoutWaitingForTheServerAndCloseWhenItFails() throws Exception {
        // A listening socket that never replies; port 0 lets the system pick a free port.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Points http.proxyPort at the silent socket so the app's requests get no answer.
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        long start = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class, new Intent(gs, MainActivity.class).putExtra("accessSettings", 1)).setup();
        // setup must return well before any request could time out, showing the server calls do
        // not block onCreate.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // Closing the socket makes the pending requests fail, which must bring the
        // connection-error toast.
        silent.close();
        Device.waitFor(() -> "Eroare la conectare la server! Verificati conectiunea la Wifi".equals(ShadowToast.getTextOfLatestToast()));
    }
}
