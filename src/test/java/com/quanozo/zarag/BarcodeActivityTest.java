/*
 * Robolectric tests of BarcodeActivity, which links a manufacturer barcode to a second, shop-side
 * code. Each test builds a Device, stores seller id 1001 and drives the fields with Enter or
 * scanner broadcasts. It then polls existsTextView until the server's answer shows. The first test
 * walks through a known code, an unknown code unlocking the second field, saving the pair and
 * finding it again. The second covers an unknown second code, the clear button, the settings menu
 * and unbinding on destroy.
 */
package com.quanozo.zarag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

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
public class BarcodeActivityTest {

    private Device device;
    private ActivityController<BarcodeActivity> controller;
    private BarcodeActivity a;

    @Before
    public void setUp() throws Exception {
        // Device must exist before the activity is set up, so the scanner binding and server
        // routing are in place when onCreate binds and calls out.
        device = new Device();
        ((GlobalState) RuntimeEnvironment.getApplication()).setSellerData(1001, "Ion Popescu");
        controller = Robolectric.buildActivity(BarcodeActivity.class).setup();
        a = controller.get();
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    private void type(EditText field, String code, String answer) throws Exception {
        field.setText(code);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Waits on the status text because the lookup answers on a network thread, and the view
        // changes only after the main looper runs.
        Device.waitFor(() -> a.existsTextView.getText().toString().equals(answer));
    }

    @Test
    public void looksUpCodesAndSavesScannedPair() throws Exception {
        type(a.manufacturerBarcodeEditText, "4840000000011", "Barcod Exista");
        assertEquals("FLT-001", a.productCode.getText().toString());
        assertEquals("Filtru ulei", a.productDen.getText().toString());
        // A code that is already known keeps the second field disabled, since there is nothing to
        // pair.
        assertFalse(a.agropieseBarcodeEditText.isEnabled());

        // The scan arrives as the scanner service's broadcast instead of typing, reaching the same
        // lookup.
        device.scanner.scan("5940000000017");
        Device.waitFor(() -> a.existsTextView.getText().toString().equals("Barcod inexistent"));
        assertTrue(a.agropieseBarcodeEditText.isEnabled());
        type(a.agropieseBarcodeEditText, "2000000000053", "Marfa Scanata");
        assertEquals("Bujie", a.productDen.getText().toString());
        assertTrue(a.saveBarcodeBtn.isEnabled());

        a.saveBarcodeBtn.performClick();
        Device.waitFor(() -> "Datele au fost salvate cu success".equals(ShadowToast.getTextOfLatestToast()));
        // The server stored the pair under the scanned manufacturer code.
        assertEquals("505", device.server.barcodePairs.get("5940000000017"));
        assertEquals("", a.existsTextView.getText().toString());
        assertFalse(a.saveBarcodeBtn.isEnabled());

        // Scanning the same code again now finds the product through the saved pair.
        device.scanner.scan("5940000000017");
        Device.waitFor(() -> a.existsTextView.getText().toString().equals("Barcod Exista"));
        assertEquals("BUJ-005", a.productCode.getText().toString());
    }

    @Test
    public void unknownShopCodeClearAndSettings() throws Exception {
        type(a.manufacturerBarcodeEditText, "5940000000017", "Barcod inexistent");
        type(a.agropieseBarcodeEditText, "2999999999999", "Barcod TGR inexistent");
        // An unknown second code must leave saving disabled.
        assertFalse(a.saveBarcodeBtn.isEnabled());

        a.clearBtn.performClick();
        assertEquals("", a.manufacturerBarcodeEditText.getText().toString());
        assertEquals("", a.existsTextView.getText().toString());
        assertFalse(a.agropieseBarcodeEditText.isEnabled());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("accessSettings", 0));
        controller.destroy();
        // After destroy, no service connection remains bound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
