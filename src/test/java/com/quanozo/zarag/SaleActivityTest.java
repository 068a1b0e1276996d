/*
 * Robolectric tests that drive the sale screen as a user would. Each test logs in through
 * LoginActivity, scans codes with the device's scanner, types quantities, presses keys, and taps
 * dialog buttons and menu items. It then checks the shown text, the toasts, the sales the server
 * kept and the bytes sent to the printer socket. A new Device is made before each test and its
 * server is stopped after it. The helpers call Device.waitFor after each action, before anything
 * is asserted.
 */
package com.quanozo.zarag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class SaleActivityTest {

    private Device device;
    private SaleActivity sale;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    /**
     * Logs in as seller 1001 and opens the sale screen from the intent login starts. The
     * preferences are written before LoginActivity is built, so they are already there when its
     * setup runs.
     */
    private void start() throws Exception {
        ((GlobalState) RuntimeEnvironment.getApplication()).updatePreferences(new JSONObject()
                .put("workingMode", "1").put("companyId", "1").put("sediuId", "1").put("sediuName", "ATG"));
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = lc.get();
        login.loginUser("1001");
        Intent[] next = new Intent[1];
        // A one-element array carries the intent out of the lambda, since a lambda may only
        // capture effectively final locals. The wait ends once login has started its next
        // activity.
        Device.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(SaleActivity.class.getName(), next[0].getComponent().getClassName());
        // SaleActivity is built from that same intent, so it gets whatever extras login put on it.
        // Login is then taken through pause, stop and destroy.
        sale = Robolectric.buildActivity(SaleActivity.class, next[0]).setup().get();
        lc.pause().stop().destroy();
    }

    private void scan(String code) throws Exception {
        device.scanner.scan(code);
        Device.waitFor(() -> true);
    }

    private void enter(EditText e, String qty) throws Exception {
        e.setText(qty);
        // Only a key-down ENTER is dispatched, and the tests rely on the quantity being taken on
        // that event.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Device.waitFor(() -> true);
    }

    private String text(int id) {
        return ((TextView) sale.findViewById(id)).getText().toString();
    }

    /**
     * The latest dialog must be an androidx AlertDialog, or the cast throws.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(int button) throws Exception {
        dialog().getButton(button).performClick();
        Device.waitFor(() -> true);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void waitToast(String t) throws Exception {
        // equals is called on t, so a null latest toast just keeps the wait going.
        Device.waitFor(() -> t.equals(toast()));
    }

    @Test
    public void scanShowsProductQuantityAddsRowAndSameProductOffersAddReplaceKeep() throws Exception {
        start();
        EditText dep = sale.findViewById(R.id.comandaDepozit);
        scan("2000000000022");
        assertEquals("Garnitura filtru|3.20|25|100", text(R.id.product_name) + "|" + text(R.id.currentPrice)
                + "|" + text(R.id.stocMagazin) + "|" + text(R.id.stocDepozit));
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(28, tone.type());
        assertEquals(100, tone.duration().toMillis());
        // Quantity 0 is refused with a toast, while 2 gives one row worth 2 × 3.20 = 6.40.
        enter(dep, "0");
        assertEquals("Eroare! Introduceți cantitatea!", toast());
        enter(dep, "2");
        assertEquals("1 6.40", text(R.id.cartCount) + " " + text(R.id.cartSum));
        // The same product scanned again opens a dialog. Positive with 3 gives 16.00 = (2 + 3) ×
        // 3.20. Neutral with 1 gives 3.20 = 1 × 3.20. Negative with 4 leaves the row at 1.0 and
        // the sum at 3.20.
        scan("2000000000022");
        enter(dep, "3");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 16.00", text(R.id.cartCount) + " " + text(R.id.cartSum));
        scan("2000000000022");
        enter(dep, "1");
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("3.20", text(R.id.cartSum));
        scan("2000000000022");
        enter(dep, "4");
        click(AlertDialog.BUTTON_NEGATIVE);
        TableLayout table = sale.findViewById(R.id.products_table);
        // Column 1 of the first table row holds the row's quantity.
        assertEquals("1.0", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("1 3.20", text(R.id.cartCount) + " " + text(R.id.cartSum));
    }

    @Test
    public void rowTapOffersEditAndDeleteAndUnknownCodeIsRejected() throws Exception {
        start();
        EditText dep = sale.findViewById(R.id.comandaDepozit);
        TableLayout table = sale.findViewById(R.id.products_table);
        scan("2000000000022");
        enter(dep, "2");
        // Tapping a row opens a dialog. Its negative button takes the row out of the cart and puts
        // the product back on screen with 2.0 in the quantity field. Its positive button deletes
        // the row.
        table.getChildAt(0).performClick();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Garnitura filtru|2.0|0", text(R.id.product_name) + "|" + dep.getText() + "|" + table.getChildCount());
        assertEquals("0 0.00", text(R.id.cartCount) + " " + text(R.id.cartSum));
        // Entering 5 after that edit gives one row of 5 × 3.20 = 16.00.
        enter(dep, "5");
        assertEquals("1 16.00", text(R.id.cartCount) + " " + text(R.id.cartSum));
        table.getChildAt(0).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0 0.00 0", text(R.id.cartCount) + " " + text(R.id.cartSum) + " " + table.getChildCount());
        // An unknown code is refused with a toast, and the barcode view shows 0.
        scan("2999999999999");
        assertEquals("Barcod gresit!", toast());
        assertEquals("0", text(R.id.barcode));
    }

    @Test
    public void relatedProductDialogAddsChosenProductAndTotalsAllRows() throws Exception {
        start();
        scan("2000000000015");
        enter(sale.findViewById(R.id.comandaDepozit), "2");
        // Entering a quantity for this product opens a dialog offering related products.
        Device.waitFor(() -> dialog() != null && dialog().isShowing());
        Spinner spn = dialog().findViewById(R.id.spinnerConex);
        spn.setSelection(1);
        Device.waitFor(() -> true);
        assertEquals("Pret: 3.20", ((TextView) dialog().findViewById(R.id.prodPrice)).getText().toString());
        enter(dialog().findViewById(R.id.cantAddDep), "3");
        // The related product adds 3 × 3.20 = 9.60, so the first product's 2 units account for
        // 34.60 − 9.60 = 25.00, that is 12.50 each.
        assertEquals("2 34.60", text(R.id.cartCount) + " " + text(R.id.cartSum));
        // marfaScanata is keyed by scanned code, and the related product's row holds the quantity
        // entered in the dialog in FROM_DEP.
        JSONObject row = sale.marfaScanata.getJSONObject("2000000000022");
        assertEquals("3.0 501", row.getString("FROM_DEP") + " " + row.getString("FROM_CONEX"));
    }

    @Test
    public void printSavesCartAndWritesReceiptBarcodeAndF2PrintsItAgain() throws Exception {
        start();
        // The test waits for the printer-connected toast before printing.
        waitToast("Printerul a fost connectat cu succes!");
        scan("2000000000022");
        enter(sale.findViewById(R.id.comandaDepozit), "2");
        shadowOf(sale).clickMenuItem(R.id.printBarcode);
        waitToast("Succes! Barcod 220001001");
        // This is the first kept sale form, whose row fields are named marfa[row][field].
        Map<String, String> s = device.server.sales.get(0);
        assertEquals("220001001 502 2.0 -1", s.get("BARCODE") + " " + s.get("marfa[0][tov_id]") + " "
                + s.get("marfa[0][dep]") + " " + s.get("marfa[0][conex]"));
        // The assertions hold only if this call yields the socket that the app's print was written
        // to.
        BluetoothSocket socket = device.printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        String cmd = "\u001dkI\t220001001";
        // ISO-8859-1 maps each byte to one char, so the command is matched byte for byte.
        assertTrue(printed(sink).contains(cmd));
        sale.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        // The first read drained what was available, so this match must come from bytes written
        // after F2. The sale count staying at 1 shows that F2 reprints without saving again.
        assertTrue(printed(sink).contains(cmd));
        assertEquals(1, device.server.sales.size());
    }

    private static String printed(InputStream sink) throws Exception {
        byte[] b = new byte[sink.available()];
        sink.read(b);
        return new String(b, "ISO-8859-1");
    }

    @Test
    public void withoutPrinterPrintAsksToReconnectAndPairingGetsPin() throws Exception {
        // Bonded devices are emptied before start, so the sale screen finds no printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        start();
        scan("2000000000022");
        enter(sale.findViewById(R.id.comandaDepozit), "2");
        sale.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertEquals("Printer inexistent, Reconectare...reincercati in 3 sec.", toast());
        assertTrue(device.server.sales.isEmpty());
        // A pairing request for the printer makes the app set the PIN bytes "4598" on it.
        sale.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device.printer));
        Device.waitFor(() -> shadowOf(device.printer).getPin() != null);
        assertArrayEquals("4598".getBytes(), shadowOf(device.printer).getPin());
    }

    @Test
    public void scannedReceiptCodeSavesCartOrAsksForGoods() throws Exception {
        start();
        // With an empty cart, a code in the receipt form is refused with a toast.
        scan("220000777");
        assertEquals("Adaugati marfa mai intii!", toast());
        scan("2000000000022");
        enter(sale.findViewById(R.id.comandaDepozit), "2");
        // 22123 is shorter than the receipt codes, and saving with it ends in an error toast.
        scan("22123");
        waitToast("Eroare. Marfa nu a fost salvata! Mai incercati o data!");
        scan("220000777");
        waitToast("Succes! Barcod 220000777");
        assertEquals(1, device.server.sales.size());
        assertEquals("502", device.server.sales.get(0).get("marfa[0][tov_id]"));
        // After a successful save the cart count is 0, while the scanned product still shows.
        scan("2000000000022");
        assertEquals("0 Garnitura filtru", text(R.id.cartCount) + " " + text(R.id.product_name));
        enter(sale.findViewById(R.id.comandaDepozit), "1");
        // With the server stopped the save fails. ShadowToast.reset() clears the earlier toast, so
        // the second wait can only end on a new toast from the retry.
        device.server.stop();
        scan("220000778");
        waitToast("Eroare! Mai incercati o data!");
        ShadowToast.reset();
        scan("220000778");
        waitToast("Eroare! Mai incercati o data!");
    }

    @Test
    public void quantityBeforeAnyProductAddsNothingAndStarKeysGiveOneDot() throws Exception {
        start();
        EditText dep = sale.findViewById(R.id.comandaDepozit);
        // A quantity entered before any scan adds no row.
        enter(dep, "2");
        assertEquals(0, ((TableLayout) sale.findViewById(R.id.products_table)).getChildCount());
        scan("2000000000022");
        dep.setText("1");
        // Entering 1, two STAR keys and 5 gives 4.80 = 1.5 × 3.20, so the second STAR adds no
        // second dot.
        dep.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
        dep.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
        enter(dep, dep.getText() + "5");
        assertEquals("1 4.80", text(R.id.cartCount) + " " + text(R.id.cartSum));
    }

    @Test
    public void menuShowsSheetStocksStatsWifiAndOpensSettings() throws Exception {
        start();
        scan("2000000000015");
        // Each of these menu items opens a dialog, and message() reads the latest one.
        shadowOf(sale).clickMenuItem(R.id.fisaMarfii);
        assertTrue(message().contains("Denumire: Filtru ulei"));
        shadowOf(sale).clickMenuItem(R.id.stocSedii);
        assertTrue(message().contains("PETRICANI"));
        shadowOf(sale).clickMenuItem(R.id.showWeekStats);
        // The week-stats dialog holds a WebView as the first child of the androidx custom panel.
        // No sale was saved in this test, so its HTML says there are no sales.
        WebView web = (WebView) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Nu sunt vinzari."));
        shadowOf(sale).clickMenuItem(R.id.wifiinfo);
        assertTrue(message().startsWith("IP: "));
        shadowOf(sale).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(sale).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing accessSettings extra fails this check.
        assertEquals(1, settings.getIntExtra("accessSettings", 0));
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }
}
