/*
 * Inventory counting screen. The operator types or scans a barcode, the product name is fetched
 * from the server, then a quantity is entered. The quantity is posted with the inventory number,
 * company, site, inventory type, subdivision and seller id taken from GlobalState. Codes come
 * either from Enter in the barcode field or from a broadcast sent by the bound barcode service,
 * and both take the same lookup path. Replies arrive on OkHttp threads, so view changes are posted
 * with runOnUiThread; the service is powered on when it connects and powered off, with receiver
 * and binding released, in onDestroy.
 */
package com.quanozo.zarag;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.falconroid.core.service.barcode.IBarcodeService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class InventoryActivity extends AppCompatActivity {

    /**
     * Action and extra key the barcode service broadcast must use; onReceive reads the code as
     * UTF-8 bytes stored under KEY_BARCODE.
     */
    public static final String ACTION_BARCODE_SERVICE_BROADCAST = "action_barcode_broadcast";
    public static final String KEY_BARCODE = "key_barcode";

    /**
     * Null until onServiceConnected runs and again after a disconnect, which is why the calls on
     * it also catch NullPointerException.
     */
    private IBarcodeService mBarcodeService;
    private EditText barcode;
    private EditText cantitate;
    private TextView productName;
    GlobalState gs;
    /**
     * Request parameters set once in onCreate from the saved settings, so a settings change
     * reaches this screen only when it is created again.
     */
    String inventNumber, companyId, sediuId, tipInventariere, subdeviziune;
    public String api_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        gs = (GlobalState) getApplication();
        api_url = getString(R.string.api_url);
        inventNumber = gs.getPreferencesString("inventNumber", "");
        // Company and site default to "1" when nothing is saved.
        companyId = gs.getPreferencesString("companyId", "1");
        sediuId = gs.getPreferencesString("sediuId", "1");
        // the settings keep the spinner positions, the server takes them from 1 as numarinv does
        tipInventariere = "" + (Integer.parseInt(gs.getPreferencesString("tipInventariere", "0")) + 1);
        // Both values must be numeric text: a position saved as the number 1 reads back through
        // optString as "1" and is sent as "2".
        subdeviziune = "" + (Integer.parseInt(gs.getPreferencesString("subdeviziune", "0")) + 1);
        setTitle("Inventariere " + inventNumber);

        barcode = findViewById(R.id.barcode);
        productName = findViewById(R.id.product_name);
        cantitate = findViewById(R.id.cantitate);

        barcode.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter acts, so the key-up of the same press does not start
                // a second lookup; returning true keeps the field from handling that Enter itself.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // An empty field starts no lookup, but Enter is still consumed.
                    if (barcode.getText().length() > 0) {
                        getProductName(barcode.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        cantitate.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    saveCount();
                    return true;
                }
                return false;
            }
        });

        Intent bc = new Intent("com.falconroid.core.service.barcode.BarcodeService2D");
        bc.setPackage("com.falconroid.core.service.barcode");
        bindService(bc, mConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(mReceiver, new IntentFilter(ACTION_BARCODE_SERVICE_BROADCAST));
    }

    /**
     * Posts company, site and code to get-barcode-info. When the reply's first array element holds
     * DEN_MARFA, that name is shown and focus moves to the quantity. A reply that cannot be read
     * that way, including an empty array, counts as an unknown code and clears the barcode field.
     */
    public void getProductName(final String barcod) {
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("COMP", companyId)
                .add("SEDIU", sediuId)
                .add("barcode", barcod);
        new NetworkPostRequest().run(api_url + "get-barcode-info", formBuilder.build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only transport failures land here; an HTTP error status goes to onResponse and
                // is handled like an unknown code when its body is not the expected array.
                showToast("No internet!!!");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread; only the view updates are posted to the
                // UI thread.
                final String responseData = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            productName.setText(new JSONArray(responseData).getJSONObject(0).getString("DEN_MARFA"));
                            cantitate.requestFocus();
                        } catch (JSONException e) {
                            Toast.makeText(InventoryActivity.this, "Barcod gresit!", Toast.LENGTH_LONG).show();
                            barcode.setText("");
                        }
                    }
                });
            }
        });
    }

    public void saveCount() {
        final String cant = cantitate.getText().toString();
        // Empty text or a value not above 0 is refused before any request: "0" is refused and
        // "2.5" passes.
        if (cant.length() == 0 || !(Float.parseFloat(cant) > 0)) {
            Toast.makeText(this, "Eroare! Introduceți cantitatea!", Toast.LENGTH_LONG).show();
            return;
        }
        // The code is re-read from the field at this moment, and CONTACTID is the logged-in
        // seller's id.
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("INV_NR", inventNumber)
                .add("COMP", companyId)
                .add("SEDIU", sediuId)
                .add("TI", tipInventariere)
                .add("SDZ", subdeviziune)
                .add("barcode", barcode.getText().toString())
                .add("CANT", cant)
                .add("CONTACTID", gs.getSellerId() + "");
        new NetworkPostRequest().run(api_url + "inventariere", formBuilder.build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showToast("No internet!!!");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status is needed, so the body is closed at once; isSuccessful reads the
                // status code, which was already received.
                response.close();
                // A non-2xx reply leaves the fields filled, so the same entry can be sent again.
                if (!response.isSuccessful()) {
                    showToast("Eroare! Cantitatea nu a fost salvata!");
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // cant is the text captured before the request, so the toast shows the
                        // quantity as typed; the form then resets and focus returns to the barcode
                        // field for the next item.
                        Toast.makeText(InventoryActivity.this, "Salvat: " + productName.getText() + " - " + cant, Toast.LENGTH_SHORT).show();
                        barcode.setText("");
                        cantitate.setText("");
                        productName.setText("Scanați barcodul");
                        barcode.requestFocus();
                    }
                });
            }
        });
    }

    /**
     * Lets the network callbacks, which run off the UI thread, show a long toast.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(InventoryActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // CLEAR_TOP together with finish() leaves the settings screen without this one beneath
            // it; the bundle carries accessSettings set to 1.
            Intent settingsIntent = new Intent(this, MainActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle b = new Bundle();
            b.putInt("accessSettings", 1);
            settingsIntent.putExtras(b);
            startActivity(settingsIntent);
            finish();
        }
        if (id == R.id.quit) {
            // Sends the task to the back, finishes every activity in it, then ends the process.
            moveTaskToBack(true);
            finishAffinity();
            System.exit(0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // onDestroy can come before the service ever connected, so a null service is caught
            // along with remote errors.
            mBarcodeService.powerOff();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        // These pair with registerReceiver and bindService in onCreate; skipping them would leak
        // the receiver and the connection.
        unregisterReceiver(mReceiver);
        unbindService(mConnection);
    }

    // A scanned code is looked up as a typed one
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The code is put in the barcode field as well, so a following saveCount sends the
            // scanned value.
            String strBarcode = new String(intent.getByteArrayExtra(KEY_BARCODE), StandardCharsets.UTF_8);
            barcode.setText(strBarcode);
            getProductName(strBarcode);
            try {
                // Turns the trigger off after each read; a broadcast arriving before the service
                // connects throws NullPointerException, which is only logged.
                mBarcodeService.trigOff();
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder so the calls go through the service's IPC interface.
            mBarcodeService = IBarcodeService.Stub.asInterface(service);
            try {
                // Power-on happens here rather than in onCreate, because the service object exists
                // only once binding completes.
                mBarcodeService.powerOn();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBarcodeService = null;
        }
    };
}
