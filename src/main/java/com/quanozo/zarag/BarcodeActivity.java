/*
 * Links a manufacturer barcode to a product through an HTTP API, taking scans either from a bound
 * barcode service or from typed input. A broadcast from the service is decoded in BarcodeReceiver,
 * passed to the handler by updateBarcode, and looked up by getManufacturerBarcode. Pressing Enter
 * in the manufacturer field runs the same lookup inline. When that lookup answers 404, the barcode
 * is kept in manufacturerBarcode and the second field is enabled; a lookup there stores productId
 * and enables the save button. Saving POSTs both values with the seller id and resets the form on
 * success, and onDestroy undoes the binding and registration made in onCreate.
 */
package com.quanozo.zarag;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.falconroid.core.service.barcode.IBarcodeService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State between the steps lives in the public fields manufacturerBarcode and productId and in the
 * enabled flags of the second field and the save button. clearForm returns all of these to the
 * start, where the second field and the save button are disabled.
 */
@SuppressWarnings({"Convert2Lambda", "deprecation", "UnusedAssignment"})
public class BarcodeActivity extends AppCompatActivity {

    // Action string matched both by the IntentFilter registered in onCreate and by the check in
    // BarcodeReceiver.onReceive; such broadcasts carry the scanned bytes under KEY_BARCODE.
    public static final String ACTION_BARCODE_SERVICE_BROADCAST = "action_barcode_broadcast";
    // Codes for handler messages; handleMessage acts only on MSG_UPDATE_BARCODE, so a message sent
    // with MSG_ENABLE_TRIG reaches the handler and changes nothing.
    private static final int MSG_UPDATE_BARCODE = 0x01;
    private static final int MSG_UPDATE_STATUS = 0x02;
    private static final int MSG_ENABLE_TRIG = 0x03;
    // One Bundle key serves both the raw byte array in the service broadcast and the decoded
    // string placed in handler messages by updateBarcode and enableTrig.
    public static final String KEY_BARCODE = "key_barcode";
    public Handler handler;
    private IBarcodeService barcodeService;
    // Application object cast in onCreate; only its seller id is used, as user_id in the save
    // request.
    public GlobalState gs;
    public EditText manufacturerBarcodeEditText;
    public EditText agropieseBarcodeEditText;
    public TextView existsTextView;
    public TextView barcodeTextView;
    public TextView productCode;
    public TextView productDen;
    public Button saveBarcodeBtn;
    public Button clearBtn;
    // Barcode that the manufacturer lookup reported as unknown (404), kept until the save request
    // sends it as "barcode". It is assigned only in the 404 branches, is null before any of them
    // runs, and clearForm resets it to "".
    public String manufacturerBarcode;
    // Product id read from TOV_ID of a successful local-barcode lookup and sent as product_id when
    // saving; null until then, and reset to "" by clearForm.
    public String productId;


    public BarcodeActivity() {
        // A Handler built with the no-argument constructor binds to the looper of the thread
        // running this constructor, the main thread for an activity created by the framework, so
        // handleMessage may touch views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The barcode is read before msg.what is checked; for a message from enableTrig it
                // is the empty string and goes unused.
                String barcode = msg.getData().getString(KEY_BARCODE);
                if (msg.what == MSG_UPDATE_BARCODE) {
                    // The dialog is dismissed as soon as getManufacturerBarcode returns; the reply
                    // handling inside that method's callbacks holds no reference to this dialog.
                    final ProgressDialog progressDialog = new ProgressDialog(BarcodeActivity.this, R.style.AppTheme_Dark_Dialog);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("Incarcare date...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    BarcodeActivity.this.getManufacturerBarcode(barcode);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                }
            }
        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView has to come before the findViewById calls below, which return null when
        // no layout is set.
        setContentView(R.layout.activity_barcode);
        // getApplication returns the Application class declared in the manifest; the cast throws
        // ClassCastException if that class is not GlobalState.
        gs = ((GlobalState) this.getApplication());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setTitle("Barcode Producator");
        this.manufacturerBarcodeEditText = findViewById(R.id.manufacturer_barcode_editText);
        this.agropieseBarcodeEditText = findViewById(R.id.agropiese_barcode_editText);
        this.existsTextView = findViewById(R.id.exists_textview);
        this.barcodeTextView = findViewById(R.id.barcode_textview);
        this.productCode = findViewById(R.id.product_code);
        this.productDen = findViewById(R.id.product_den);
        this.saveBarcodeBtn = findViewById(R.id.save_barcode);
        this.clearBtn = findViewById(R.id.clear_form);


        // bindService needs an explicit intent, so the service action is paired with its package.
        // Until onServiceConnected runs, barcodeService stays null, and the receiver registered
        // next already accepts broadcasts.
        Intent intent = new Intent("com.falconroid.core.service.barcode.BarcodeService2D");
        intent.setPackage("com.falconroid.core.service.barcode");
        bindService(intent, connection, BIND_AUTO_CREATE);
        registerReceiver(receiver, new IntentFilter(ACTION_BARCODE_SERVICE_BROADCAST));

        // The same GlobalState.closeKeyboard helper is called when either barcode field gains
        // focus and on text changes; see the watchers below.
        manufacturerBarcodeEditText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    GlobalState.closeKeyboard(BarcodeActivity.this, v);
                }
            }
        });

        // Both onTextChanged and afterTextChanged call the helper while the field is non-empty, so
        // it runs twice for each edit; beforeTextChanged does nothing.
        manufacturerBarcodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (manufacturerBarcodeEditText.getText().length() > 0) {
                    View view = getCurrentFocus();
                    GlobalState.closeKeyboard(BarcodeActivity.this, view);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (manufacturerBarcodeEditText.getText().length() > 0) {
                    View view = getCurrentFocus();
                    GlobalState.closeKeyboard(BarcodeActivity.this, view);
                }
            }
        });

        // Only an Enter key-down with non-empty text starts a lookup. Every event, including that
        // Enter, is then passed to the activity's onKeyDown, and its result is returned as the
        // listener's answer.
        manufacturerBarcodeEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (manufacturerBarcodeEditText.getText().length() > 0) {
                                final ProgressDialog progressDialog = new ProgressDialog(BarcodeActivity.this, R.style.AppTheme_Dark_Dialog);
                                progressDialog.setIndeterminate(true);
                                progressDialog.setMessage("Incarcare date...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                // Uri.encode escapes the typed text for the query string, for
                                // example "AB 12" becomes "AB%2012".
                                String url = "http://api.warehouse.example/barcode/get-manufacturer-barcode?barcode=" + Uri.encode(manufacturerBarcodeEditText.getText().toString());

                                NetworkGetRequest networkGet = new NetworkGetRequest();
                                // Each callback hands view changes to runOnUiThread, so they
                                // happen on the UI thread whatever thread the callback runs on.
                                networkGet.run(url, new Callback() {
                                    @Override
                                    public void onFailure(Call call, final IOException e) {
                                        BarcodeActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                Toast.makeText(BarcodeActivity.this, "Eroare la conectiune", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        e.printStackTrace();

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {

                                        // For a non-2xx status, only 404 changes the screen: the
                                        // red "Barcod inexistent" message, cleared product views,
                                        // the typed text stored in manufacturerBarcode, and input
                                        // moved to the second field with save still disabled.
                                        // Every non-2xx case then closes the response and throws
                                        // an IOException out of the callback.
                                        if (!response.isSuccessful()) {
                                            if (response.code() == 404) {
                                                BarcodeActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        existsTextView.setTextColor(Color.RED);
                                                        existsTextView.setText("Barcod inexistent");
                                                        barcodeTextView.setText("");
                                                        productCode.setText("");
                                                        productDen.setText("");
                                                        // The field text is read when the Runnable runs, not
                                                        // when the response arrived.
                                                        manufacturerBarcode = manufacturerBarcodeEditText.getText().toString();
                                                        saveBarcodeBtn.setEnabled(false);
                                                        agropieseBarcodeEditText.setEnabled(true);
                                                        agropieseBarcodeEditText.requestFocus();
                                                    }
                                                });

                                            }
                                            // This dismiss runs in the callback itself, not in the
                                            // posted Runnable, so it can happen before the 404
                                            // view updates are applied.
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            response.close();
                                            throw new IOException("Unexpected code " + response);

                                        } else {
                                            // The body is read into a String here, before posting,
                                            // so the Runnable only parses text. The reply must be
                                            // a JSON object with a "product" object holding
                                            // TOV_COD and TOV_DEN. A missing key throws
                                            // JSONException partway, leaving the views set before
                                            // it changed. The finally block closes the dialog
                                            // either way.
                                            if (response.body() != null) {
                                                final String resp = response.body().string();

                                                BarcodeActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            JSONObject obj = new JSONObject(resp);
                                                            JSONObject productInfo = obj.getJSONObject("product");
                                                            existsTextView.setTextColor(Color.BLUE);
                                                            existsTextView.setText("Barcod Exista");
                                                            barcodeTextView.setText(manufacturerBarcodeEditText.getText().toString());
                                                            productCode.setText(productInfo.getString("TOV_COD"));
                                                            productDen.setText(productInfo.getString("TOV_DEN"));
                                                            // A known barcode needs no pairing, so save and the
                                                            // second field are disabled and the manufacturer
                                                            // field is emptied for the next scan.
                                                            saveBarcodeBtn.setEnabled(false);
                                                            agropieseBarcodeEditText.setEnabled(false);
                                                            manufacturerBarcodeEditText.requestFocus();
                                                            manufacturerBarcodeEditText.setText("");
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (progressDialog.isShowing()) {
                                                                progressDialog.dismiss();
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                // A successful response with a null body ends the
                                                // callback with an AssertionError.
                                                throw new AssertionError();
                                            }

                                        }

                                    }
                                });


                            }
                    }
                }
                return BarcodeActivity.super.onKeyDown(keyCode, event);
            }
        });


        agropieseBarcodeEditText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    GlobalState.closeKeyboard(BarcodeActivity.this, v);
                }
            }
        });

        agropieseBarcodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (agropieseBarcodeEditText.getText().length() > 0) {
                    View view = getCurrentFocus();
                    GlobalState.closeKeyboard(BarcodeActivity.this, view);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (agropieseBarcodeEditText.getText().length() > 0) {
                    View view = getCurrentFocus();
                    GlobalState.closeKeyboard(BarcodeActivity.this, view);
                }
            }
        });

        agropieseBarcodeEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (agropieseBarcodeEditText.getText().length() > 0) {
                                final ProgressDialog progressDialog = new ProgressDialog(BarcodeActivity.this, R.style.AppTheme_Dark_Dialog);
                                progressDialog.setIndeterminate(true);
                                progressDialog.setMessage("Incarcare date...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                // Second step: the text of the second field is looked up at the
                                // get-local-barcode endpoint, encoded the same way as the first
                                // lookup.
                                String url = "http://api.warehouse.example/barcode/get-local-barcode?barcode=" + Uri.encode(agropieseBarcodeEditText.getText().toString());

                                NetworkGetRequest networkGet = new NetworkGetRequest();
                                networkGet.run(url, new Callback() {
                                    @Override
                                    public void onFailure(Call call, final IOException e) {
                                        BarcodeActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(BarcodeActivity.this, "Eroare la conectiune", Toast.LENGTH_LONG).show();
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                            }
                                        });
                                        e.printStackTrace();

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {

                                        // On 404 the message is "Barcod TGR inexistent" and the
                                        // product views are cleared. Save stays disabled, while
                                        // the second field stays enabled and is emptied for
                                        // another try. manufacturerBarcode is not touched. All
                                        // non-2xx replies still close the response and throw.
                                        if (!response.isSuccessful()) {
                                            if (response.code() == 404) {
                                                BarcodeActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        existsTextView.setTextColor(Color.RED);
                                                        existsTextView.setText("Barcod TGR inexistent");
                                                        barcodeTextView.setText("");
                                                        productCode.setText("");
                                                        productDen.setText("");
                                                        saveBarcodeBtn.setEnabled(false);
                                                        agropieseBarcodeEditText.setEnabled(true);
                                                        agropieseBarcodeEditText.setText("");
                                                    }
                                                });

                                            }
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            response.close();
                                            throw new IOException("Unexpected code " + response);

                                        } else {
                                            if (response.body() != null) {
                                                final String resp = response.body().string();

                                                BarcodeActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // On success the product is shown and its TOV_ID
                                                            // kept in productId; enabling save here is the only
                                                            // place the save button becomes usable.
                                                            JSONObject obj = new JSONObject(resp);
                                                            JSONObject productInfo = obj.getJSONObject("product");
                                                            existsTextView.setTextColor(Color.BLUE);
                                                            existsTextView.setText("Marfa Scanata");
                                                            // This shows the manufacturer field's current text,
                                                            // not the local barcode just looked up.
                                                            barcodeTextView.setText(manufacturerBarcodeEditText.getText().toString());
                                                            productCode.setText(productInfo.getString("TOV_COD"));
                                                            productDen.setText(productInfo.getString("TOV_DEN"));
                                                            productId = productInfo.getString("TOV_ID");
                                                            saveBarcodeBtn.setEnabled(true);
                                                            agropieseBarcodeEditText.setEnabled(true);
                                                            agropieseBarcodeEditText.setText("");
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            saveBarcodeBtn.setEnabled(false);
                                                            Toast.makeText(BarcodeActivity.this, "Eroare la citirea datelor", Toast.LENGTH_LONG).show();
                                                        } finally {
                                                            if (progressDialog.isShowing()) {
                                                                progressDialog.dismiss();
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                throw new AssertionError();
                                            }

                                        }

                                    }
                                });


                            }
                    }
                }
                return BarcodeActivity.super.onKeyDown(keyCode, event);
            }
        });


        saveBarcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The POST uses productId and manufacturerBarcode from the two lookups. The seller
                // id is turned into text by string concatenation, for example 42 becomes "42".
                final ProgressDialog progressDialog = new ProgressDialog(BarcodeActivity.this, R.style.AppTheme_Dark_Dialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Salvare date...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                String url = "http://api.warehouse.example/barcode/add-manufacturer-barcode";
                NetworkPostRequest post = new NetworkPostRequest();
                FormBody.Builder formBuilder = new FormBody.Builder()
                        .add("user_id", "" + gs.getSellerId())
                        .add("product_id", productId)
                        .add("barcode", manufacturerBarcode);


                post.run(url, formBuilder.build(), new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // Both dismiss calls are guarded by isShowing, so the second one does
                        // nothing once the first has run.
                        BarcodeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(BarcodeActivity.this, "Eroare la conectare", Toast.LENGTH_SHORT).show();
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // On success the posted Runnable closes the dialog, calls clearForm and
                        // shows the confirmation. The dismiss and close below run in the callback
                        // right away, without waiting for that Runnable.
                        if (response.isSuccessful()) {
                            BarcodeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    clearForm();
                                    Toast.makeText(BarcodeActivity.this, "Datele au fost salvate cu success", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        response.close();

                        // isSuccessful only checks the status code, so it still works after
                        // response.close. A failed save shows a toast and ends the callback with
                        // an IOException, leaving the form filled.
                        if (!response.isSuccessful()) {
                            BarcodeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(BarcodeActivity.this, "Eroare. Datele nu au fost salvate!", Toast.LENGTH_LONG).show();
                                }
                            });
                            throw new IOException("Unexpected code: " + response);
                        }

                    }
                });
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearForm();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registerReceiver and bindService, using the same receiver and
        // connection objects that were passed there.
        super.onDestroy();
        unregisterReceiver(receiver);
        unbindService(connection);
    }

    // Receives scans from the barcode service, turns the bytes into text, queues the lookup, then
    // switches the scanner trigger off.
    public class BarcodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The IntentFilter already limits the action; this check repeats it.
            if (intent.getAction().equals(ACTION_BARCODE_SERVICE_BROADCAST)) {
                // UTF-8 is tried first. GBK is used only when decode returns null, which happens
                // only if the reader rejects the charset name. An IOException drops the scan and
                // also skips trigOff.
                byte[] bData = intent.getExtras().getByteArray(KEY_BARCODE);
                String strBarcode = null;
                // fall back to GBK when UTF-8 is not available
                String strCharset = "UTF-8";
                try {
                    strBarcode = decode(bData, strCharset);
                    if (strBarcode == null) {
                        strCharset = "GBK";
                        strBarcode = decode(bData, strCharset);
                    }
                } catch (IOException ex) {
                    return;
                }
                // Update UI
                if (strBarcode != null)
                    updateBarcode(strBarcode);
                // trigOff runs after every matching broadcast, even when decoding produced no
                // text. The NullPointerException catch covers barcodeService being null before the
                // service connects or after it disconnects.
                try {
                    barcodeService.trigOff();
                } catch (NullPointerException | RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true makes the inflated menu appear.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three item ids are checked by separate if statements, and
        // super.onOptionsItemSelected runs after any of them, including settings after finish.
        int id = item.getItemId();

        if (id == R.id.action_settings) {

            // Opens MainActivity with accessSettings set to 1. FLAG_ACTIVITY_CLEAR_TOP reuses an
            // existing MainActivity and drops the activities above it, and finish closes this
            // screen.
            Intent settingsIntent = new Intent(this, MainActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle b = new Bundle();
            b.putInt("accessSettings", 1);
            settingsIntent.putExtras(b);
            startActivity(settingsIntent);
            finish();
        }

        if (id == R.id.wifiinfo) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = wm.getConnectionInfo();
            String ssid = wifi.getSSID();
            // WifiInfo gives the address with the first octet in the lowest byte, so each shift
            // takes the next octet: 0x0A01A8C0 prints as 192.168.1.10.
            int ip = wifi.getIpAddress();
            String ipAddress = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff), (ip >> 24 & 0xff));

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(ssid);
            // The API host is a fixed string matching the request URLs, shown as it is rather than
            // resolved.
            String apiIp = "api.warehouse.example";
            alertDialog.setMessage("IP: " + ipAddress + "\nAPI IP: " + apiIp);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();

        }
        if (id == R.id.quit) {

            // Sends the task to the background, then ends this app's own process; killProcess
            // normally ends it, so System.exit only runs if it does not.
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }


        return super.onOptionsItemSelected(item);
    }

    // Returns the screen to the first step: both stored values emptied, the manufacturer field
    // focused, the second field and the save button disabled, and the result views blanked.
    public void clearForm() {
        this.productId = "";
        this.manufacturerBarcode = "";
        manufacturerBarcodeEditText.setText("");
        manufacturerBarcodeEditText.requestFocus();
        agropieseBarcodeEditText.setText("");
        agropieseBarcodeEditText.setEnabled(false);
        existsTextView.setText("");
        barcodeTextView.setText("");
        productCode.setText("");
        productDen.setText("");
        saveBarcodeBtn.setEnabled(false);
    }

    // Lookup for scans coming from the handler. It matches the Enter-key lookup, but the barcode
    // comes as a parameter, no dialog is handled, and a success fills the manufacturer field with
    // the barcode before showing the product. Only a 404 stores the parameter in
    // manufacturerBarcode and enables the second field.
    public void getManufacturerBarcode(final String barcode) {
        String url = "http://api.warehouse.example/barcode/get-manufacturer-barcode?barcode=" + Uri.encode(barcode);
        NetworkGetRequest networkGet = new NetworkGetRequest();
        networkGet.run(url, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BarcodeActivity.this, "Eroare la conectiune", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Other non-2xx codes change no view; every non-2xx reply closes the response and
                // throws from the callback.
                if (!response.isSuccessful()) {
                    if (response.code() == 404) {
                        BarcodeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                existsTextView.setTextColor(Color.RED);
                                existsTextView.setText("Barcod inexistent");
                                barcodeTextView.setText("");
                                productCode.setText("");
                                productDen.setText("");
                                manufacturerBarcode = barcode;
                                saveBarcodeBtn.setEnabled(false);
                                agropieseBarcodeEditText.setEnabled(true);
                                agropieseBarcodeEditText.requestFocus();
                            }
                        });


                    }
                    response.close();
                    throw new IOException("Unexpected code " + response);

                } else {
                    if (response.body() != null) {
                        final String resp = response.body().string();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    manufacturerBarcodeEditText.setText(barcode);
                                    JSONObject obj = new JSONObject(resp);
                                    JSONObject productInfo = obj.getJSONObject("product");
                                    existsTextView.setTextColor(Color.BLUE);
                                    existsTextView.setText("Barcod Exista");
                                    barcodeTextView.setText(manufacturerBarcodeEditText.getText().toString());
                                    productCode.setText(productInfo.getString("TOV_COD"));
                                    productDen.setText(productInfo.getString("TOV_DEN"));
                                    saveBarcodeBtn.setEnabled(false);
                                    agropieseBarcodeEditText.setEnabled(false);
                                    manufacturerBarcodeEditText.requestFocus();
                                    manufacturerBarcodeEditText.setText("");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // A successful response with a null body ends the callback with an
                        // AssertionError.
                        throw new AssertionError();
                    }

                }

            }
        });
    }

    // Moves a decoded scan from BarcodeReceiver into the handler, whose handleMessage calls
    // getManufacturerBarcode with it.
    public void updateBarcode(final String barcode) {
        Message msg = new Message();
        msg.what = MSG_UPDATE_BARCODE;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BARCODE, barcode);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    // Sends MSG_ENABLE_TRIG with an empty barcode; handleMessage has no branch for this code, so
    // nothing else follows from it.
    public void enableTrig() {
        Message msg = new Message();
        msg.what = MSG_ENABLE_TRIG;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BARCODE, "");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    // A single receiver instance is kept so that onDestroy unregisters the same object that
    // onCreate registered.
    private final BroadcastReceiver receiver = new BarcodeReceiver();

    // Connection to the barcode service. Keeping it in a field lets onDestroy unbind the same
    // object that onCreate bound.
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // power on barcode service
            barcodeService = IBarcodeService.Stub.asInterface(service);
            try {
                // A RemoteException from powerOn is only logged, and enableTrig still runs
                // afterwards.
                barcodeService.powerOn();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // enable barcode trig
            enableTrig();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes later trigOff calls in the receiver throw
            // NullPointerException, which is caught there.
            barcodeService = null;
        }
    };

    // Decodes the bytes with one read into a char array sized to the byte count. That size is
    // enough because UTF-8 and GBK each use at least one byte per char. Three bytes "123" give
    // three chars, and a three-byte UTF-8 char gives one. Only the first iReaded chars go into the
    // String, and an empty array yields "". null means only that the charset name was rejected.
    private String decode(byte[] bData, String strCharset) throws IOException {
        String strResult;
        InputStreamReader isr;
        ByteArrayInputStream bis = new ByteArrayInputStream(bData);
        try {
            isr = new InputStreamReader(bis, strCharset);
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
        char[] chArray = new char[bData.length];
        int iReaded = isr.read(chArray, 0, chArray.length);
        strResult = new String(chArray, 0, iReaded);
        bis.close();
        isr.close();
        return strResult;
    }


}
