/*
 * Runs a handheld sales screen. Scanner bytes arrive by broadcast in BarcodeReceiver, are decoded
 * and passed through mHandler to getDataFromBarcode, which loads the product from the server and
 * moves focus to a quantity field. Enter in the depot field adds a row to productsTable and an
 * entry keyed by barcode to marfaScanata; recalculareTotaluri then refreshes the totals, and
 * checkProductForConnex may offer related products. A scanned code starting with 22, or a
 * server-issued code from printBarcode, submits the cart through insertMarfaInBarcod, and the
 * printBarcode path then prints it over Bluetooth. The flags needToReset, sendingNow,
 * isPrinterAvailable and startedReconnect order these steps across callbacks.
 */
package com.quanozo.zarag;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.falconroid.core.service.barcode.IBarcodeService;
import com.hoin.btsdk.BluetoothService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleActivity extends AppCompatActivity {

    /**
     * Shared OkHttp client taken from the LoginActivity instance in onCreate. The lookups below
     * call execute() on it directly, while posts made through NetworkPostRequest answer through
     * callbacks.
     */
    private OkHttpClient client;
    /**
     * Quantity field whose number is stored as FROM_MAG. It is only read when eliberareMagazin is
     * "1".
     */
    private EditText comandaMagazin;
    /**
     * Quantity field whose number is stored as FROM_DEP. Enter here is what adds the current
     * product to the cart.
     */
    private EditText comandaDepozit;
    /**
     * Labels that turn red while their field has focus and black otherwise, so the user sees which
     * quantity is being typed.
     */
    private TextView comandaMagazinText;
    private TextView comandaDepozitText;
    private TextView product_name;
    private TextView currentPrice;
    private TextView stocMagazin;
    private TextView stocDepozit;
    /**
     * Cart rows, newest at index 0. Each row's tag is the barcode that keys its entry in
     * marfaScanata, and its second child holds the quantity text.
     */
    private TableLayout productsTable;
    private ScrollView productsScroll;
    private TextView cartCount;
    private TextView cartSum;
    private TextView barcode;
    /**
     * Menu items cached in onCreateOptionsMenu. resetPartial, resetForm and getDataFromBarcode
     * toggle their visibility, so these stay null until the menu has been created.
     */
    private MenuItem fisaMarfii;
    private MenuItem stocSedii;
    private MenuItem printBarcode;
    private MenuItem printLastBarcode;
    private MenuItem getWeekStats;
    /**
     * Preference value. "1" shows the shop stock and shop quantity field and makes the code read
     * that field; any other value leaves FROM_MAG at 0.
     */
    private String eliberareMagazin;

    /**
     * Cart keyed by barcode text. Each value is the product object from the server plus FROM_MAG
     * and FROM_DEP as strings, and FROM_CONEX for related products. A put under an existing key
     * replaces it, so there is at most one entry per barcode. resetForm replaces the whole object.
     */
    public JSONObject marfaScanata = new JSONObject();
    /**
     * Product object from the last successful lookup, or from the last related product added. It
     * is null until the first lookup, and while it is null Enter in the depot field adds nothing.
     */
    public JSONObject currentBarcode;

    /**
     * Overwritten in onCreate with the R.string.api_url resource, which every later request uses.
     */
    public String api_url = "http://api.shop.example/pocket/";
    String sediuName;
    /**
     * Code of the last sale that was submitted and printed. While it is null, reprint requests
     * return without doing anything.
     */
    public String lastPrintedBarcode = null;

    /**
     * Set in onCreate and used as the context for several dialogs and toasts.
     */
    private static SaleActivity sInstance;
    private static LoginActivity loginActivity;



    /**
     * Broadcast action and extra key used by the scanner service. KEY_BARCODE also names the
     * Bundle entry in mHandler messages.
     */
    public static final String ACTION_BARCODE_SERVICE_BROADCAST = "action_barcode_broadcast";
    public static final String KEY_BARCODE = "key_barcode";
    private static final int MSG_UPDATE_BARCODE = 1;
    private static final int MSG_UPDATE_STATUS = 2;
    private static final int MSG_ENABLE_TRIG = 3;

    /**
     * Created with the activity on the main thread, so handleMessage runs there. For
     * MSG_UPDATE_BARCODE it runs the product lookup and then plays a 100 ms beep if the tone
     * generator exists.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String barcode = msg.getData().getString(KEY_BARCODE);
            if (msg.what == MSG_UPDATE_BARCODE) {
                getDataFromBarcode(barcode);
                if(mToneGenerator!=null)
                    mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 100);
            }
        }
    };

    /**
     * Scanner service interface. It is null until onServiceConnected and again after
     * onServiceDisconnected.
     */
    private IBarcodeService mBarcodeService;

    private ToneGenerator mToneGenerator;

    private final ServiceConnection mConnection = new ServiceConnection() {

        // Converts the binder into the scanner interface, powers the scanner on and then queues
        // enableTrig. A RemoteException from powerOn is ignored, so enableTrig still runs.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBarcodeService = IBarcodeService.Stub.asInterface(iBinder);

            try {
                mBarcodeService.powerOn();
            } catch (RemoteException ex) {
                /* Handle remote exception */
            }
            enableTrig();
        }

        // Clears the reference. BarcodeReceiver and onDestroy catch the resulting
        // NullPointerException when they use it afterwards.
        public void onServiceDisconnected(ComponentName componentName) {
            mBarcodeService = null;
        }
    };


    /**
     * Registered for ACTION_BARCODE_SERVICE_BROADCAST in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BarcodeReceiver();
    /**
     * Application object cast to GlobalState. It supplies preferences, seller data, the device MAC
     * and the saved printer address.
     */
    GlobalState gs;
    /**
     * Read from preferences in onCreate, both defaulting to "1". They are sent as COMP and SEDIU
     * in most server requests.
     */
    String companyId, sediuId;


    /**
     * Returns the activity stored by onCreate, or null before the first onCreate. Row dialogs use
     * it as their context.
     */
    public static synchronized SaleActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        loginActivity = LoginActivity.getInstance();

        // Requires the application class to be GlobalState; otherwise this cast throws
        // ClassCastException.
        gs = (GlobalState) getApplication();

        final TextView consultantName = findViewById(R.id.consultantName);
        // Index 1 of the seller data array is the text shown as the consultant name.
        consultantName.setText(gs.getSellerData()[1]);

        Log.e("ZARAG", "Starting SaleActivity");
        // Permitting everything on the main thread lets the synchronous OkHttp execute() calls in
        // this class run from UI callbacks without a NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        api_url = getString(R.string.api_url);
        // Depends on LoginActivity.getInstance() returning a live instance at this point.
        client = LoginActivity.getInstance().getClient();

        barcode = findViewById(R.id.barcode);
        // Preferences with their defaults. eliberareMagazin is compared with "1" in several places
        // below, and sediuName is reused in every title reset.
        sediuName = gs.getPreferencesString("sediuName", "ATG");
        eliberareMagazin = gs.getPreferencesString("eliberareMagazin", "0");
        companyId = gs.getPreferencesString("companyId", "1");
        sediuId = gs.getPreferencesString("sediuId", "1");

        product_name = findViewById(R.id.product_name);
        currentPrice = findViewById(R.id.currentPrice);
        stocMagazin = findViewById(R.id.stocMagazin);
        stocDepozit = findViewById(R.id.stocDepozit);
        productsTable = findViewById(R.id.products_table);
        productsScroll = findViewById(R.id.tableScroll);
        cartCount = findViewById(R.id.cartCount);
        cartSum = findViewById(R.id.cartSum);

        setTitle("Vânzare " + sediuName);
        // Published before any scan or callback can reach getInstance().
        sInstance = this;
        // Focus starts on the barcode field; getDataFromBarcode later moves it to a quantity
        // field.
        barcode.requestFocus();


        // Shop mode reveals the shop quantity row and the shop stock, which stay hidden otherwise.
        if (eliberareMagazin.equals("1")){
            //get the height of the screen
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // if the height of the screen is smaller or equal to 480 pixels, adjust the main table
            // to make space for the from sklad textboxes
            if (size.y <= 480){
                TableLayout tb = findViewById(R.id.main_table);
                ViewGroup.LayoutParams lp = tb.getLayoutParams();
                // Fixed height of 100 pixels for the main table on those short screens.
                lp.height = 100;
                tb.setLayoutParams(lp);
            }
            findViewById(R.id.linearLayoutMagazin).setVisibility(View.VISIBLE);
            stocMagazin.setVisibility(View.VISIBLE);
            findViewById(R.id.stocMagazinText).setVisibility(View.VISIBLE);
        }

        comandaMagazin = findViewById(R.id.comandaMagazin);
        comandaMagazinText = findViewById(R.id.comandaMagazinText);
        // On focus the keyboard is closed and the label turns red; losing focus turns the label
        // back to black.
        comandaMagazin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    GlobalState.closeKeyboard(SaleActivity.this, v);
                    comandaMagazinText.setTextColor(Color.RED);
                } else {
                    comandaMagazinText.setTextColor(Color.BLACK);
                }
            }
        });
        comandaDepozit = findViewById(R.id.comandaDepozit);
        comandaDepozitText = findViewById(R.id.comandaDepozitText);
        comandaDepozit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    GlobalState.closeKeyboard(SaleActivity.this, v);
                    comandaDepozitText.setTextColor(Color.RED);
                } else {
                    comandaDepozitText.setTextColor(Color.BLACK);
                }
            }
        });

        // Captured once during onCreate. If nothing has focus yet it is null, and the watchers
        // below then do nothing.
        final View view = this.getCurrentFocus();
        // Every text change tries again to close the soft keyboard for the view captured above.
        comandaMagazin.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { if (view != null) { GlobalState.closeKeyboard(SaleActivity.this, view); }}
            public void onTextChanged(CharSequence s, int start, int before, int count) { if (view != null) { GlobalState.closeKeyboard(SaleActivity.this, view); }}
            public void afterTextChanged(Editable s) { if (view != null) { GlobalState.closeKeyboard(SaleActivity.this, view); }}
        });

        comandaDepozit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { if (view != null) { GlobalState.closeKeyboard(SaleActivity.this, view); }}
            public void onTextChanged(CharSequence s, int start, int before, int count) { if (view != null) { GlobalState.closeKeyboard(SaleActivity.this, view); }}
            public void afterTextChanged(Editable s) { if (view != null) { GlobalState.closeKeyboard(SaleActivity.this, view); }}
        });

        // Quantities and barcode are entered with keys or the scanner, so focusing these fields
        // does not open the soft keyboard.
        comandaDepozit.setShowSoftInputOnFocus(false);
        comandaMagazin.setShowSoftInputOnFocus(false);
        barcode.setShowSoftInputOnFocus(false);

        // Enter commits the typed quantities for currentBarcode. The guard needs non-empty text
        // and a loaded product; otherwise Enter falls through to the superclass like any other
        // key.
        comandaDepozit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && comandaDepozit.getText().length() > 0 && currentBarcode != null) {
                    // Values above 20999 are swallowed: the key is consumed and nothing is added
                    // or reset.
                    if(Float.parseFloat(comandaDepozit.getText().toString()) > 20999) {
                        return true;
                    }
                    // Text that is not a number, for example a lone ".", makes parseFloat throw a
                    // NumberFormatException here.
                    final float addCount = Float.parseFloat(comandaDepozit.getText().toString());
                    float comMag = 0;
                    // The shop quantity only counts in shop mode. An empty field is first set to
                    // "0" so parseFloat gets a number. Outside shop mode comMag stays 0.
                    if(eliberareMagazin.equals("1")){
                        if(comandaMagazin.getText().toString().length() == 0 ){
                            comandaMagazin.setText("0");
                        }
                        comMag = Float.parseFloat(comandaMagazin.getText().toString());
                    }
                    // The line is rejected only when neither quantity is positive, for example
                    // depot 0 and shop 0. One positive value is enough.
                    if(!(addCount > 0) && !(comMag > 0)) {
                        Toast.makeText(getApplicationContext(), "Eroare! Introduceți cantitatea!",
                                Toast.LENGTH_LONG).show();
                    }else{
                        // Verificam daca este exist o linie cu acest barcod
                        if(!checkIfRowExists(barcode.getText().toString(), addCount, comMag)) {

                            // Builds a new row with a name cell and a combined-quantity cell.
                            final TableRow tr = new TableRow(getApplicationContext());
                            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                            // Focusable for key navigation; the table_row_focus drawable styles
                            // the row's states.
                            tr.setFocusable(true);
                            tr.setFocusableInTouchMode(false);
                            tr.setClickable(true);
                            tr.setBackgroundResource(R.drawable.table_row_focus);
                            // The tag ties the row to its marfaScanata key. Delete, edit and
                            // duplicate checks all find the entry through it.
                            tr.setTag(barcode.getText().toString());

                            // Reusing the header cells' layout params keeps the new cells aligned
                            // with the header columns.
                            final TableRow.LayoutParams lpDen = (TableRow.LayoutParams) findViewById(R.id.columnName).getLayoutParams();
                            final TableRow.LayoutParams lpCant = (TableRow.LayoutParams) findViewById(R.id.columnCant).getLayoutParams();

                            TextView tvDen = new TextView(getApplicationContext());
                            tvDen.setText(product_name.getText());
                            tvDen.setLayoutParams(lpDen);
                            tvDen.setTextColor(Color.BLACK);
                            tvDen.setMaxLines(1);
                            tvDen.setEllipsize(TextUtils.TruncateAt.END);

                            // Adaugam barcod-ul la obiect
                            try {
                                // Quantities are stored as strings such as "3.0".
                                // insertMarfaInBarcod sends them as they are, and
                                // recalculareTotaluri reads them with getDouble.
                                currentBarcode.put("FROM_MAG", comMag+"");
                                currentBarcode.put("FROM_DEP", addCount+"");
                                // The same JSONObject instance as currentBarcode goes into the
                                // cart, so later puts on either are seen through both.
                                marfaScanata.put(barcode.getText().toString(), currentBarcode);
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }

                            // The row shows the combined quantity; for example, depot 2 and shop 1
                            // give "3.0".
                            float finalAdded = addCount + comMag;
                            TextView tvCant = new TextView(getApplicationContext());
                            tvCant.setText( finalAdded +"");
                            tvCant.setLayoutParams(lpCant);
                            tvCant.setGravity(Gravity.END);
                            tvCant.setTextColor(Color.BLACK);

                            tr.setClickable(true);
                            // Tapping a row opens a dialog with its stored quantities, price and
                            // stock, read back from marfaScanata by the row's tag.
                            tr.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(getInstance()).create();
                                    try {
                                        JSONObject jb = marfaScanata.getJSONObject(tr.getTag().toString());
                                        alertDialog.setTitle(jb.getString("COD_MARFA"));
                                        alertDialog.setMessage("Comanda magazin: " + jb.getString("FROM_MAG") + "\nComanda depozit: " + jb.getString("FROM_DEP") + "\nPret: " +jb.getString("PRET_CURENT") + "\nStoc Mag.: " + jb.getString("STOCMAG") + ", Stoc Dep.: " + jb.getString("STOCSCL") +  "\n\nSelectați acțiunea dorită");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        alertDialog.setTitle("Atentie");
                                    }

                                    // Once a sale has been submitted or printed, needToReset is
                                    // true and the dialog offers only Renunță. A finished cart
                                    // cannot be changed until the next scan clears it.
                                    if(!needToReset) {
                                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Șterge", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                // The entry is removed before the totals are
                                                // recalculated, then the row leaves the table.
                                                marfaScanata.remove(tr.getTag().toString());
                                                recalculareTotaluri();

                                                productsTable.removeView(tr);
                                            }
                                        });

                                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Editează", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                // Reloads the product, which also sets the barcode
                                                // field to this row's tag and puts "0" in a quantity
                                                // field. The stored quantities are written over that
                                                // afterwards, so this order must stay.
                                                getDataFromBarcode(tr.getTag().toString());

                                                try {
                                                    // Looks up the entry by the barcode field that
                                                    // getDataFromBarcode just set. If that key is
                                                    // missing, getJSONObject throws, and the empty catch
                                                    // leaves the row and the entry in place.
                                                    JSONObject jb = marfaScanata.getJSONObject(barcode.getText().toString());
                                                    float cmdMag = Float.parseFloat(jb.getString("FROM_MAG"));
                                                    float cmdDep = Float.parseFloat(jb.getString("FROM_DEP"));

                                                    comandaMagazin.setText(cmdMag+"");
                                                    comandaDepozit.setText(cmdDep+"");

                                                    // remove field from table
                                                    productsTable.removeView(tr);

                                                    // remove element from array with barcode of product
                                                    marfaScanata.remove(barcode.getText().toString());

                                                    // Recaculare total pe frontend
                                                    recalculareTotaluri();

                                                    // Focus returns to the shop field so the user can
                                                    // correct the quantities and press Enter again to
                                                    // re-add the line.
                                                    comandaMagazin.requestFocusFromTouch();
                                                } catch (JSONException e) {

                                                }
                                            }
                                        });
                                    }
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Renunță", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // action for Cancel
                                            dialog.cancel();
                                        }
                                    });
                                    alertDialog.show();

                                }
                            });

                            tr.addView(tvDen);
                            tr.addView(tvCant);
                            // Inserted at index 0, so the newest line is at the top of the table.
                            productsTable.addView(tr, 0);
                            recalculareTotaluri();

                            try {
                                // Asynchronous check for related products. It may open a selection
                                // dialog once the response arrives.
                                checkProductForConnex(currentBarcode.getString("PRICE_ID"), currentBarcode.getString("DEN_MARFA"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Clears the product panel and quantities but keeps the cart, the table
                        // and the barcode text.
                        resetPartial();
                    }
                    // Enter is consumed even when the line was rejected or handed to the merge
                    // dialog.
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_TAB) {
                        comandaDepozit.setText("0");
                        return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_STAR) {
                        comandaDepozit.append(".");
                        return true;
                }
                // Other keys go to the superclass implementation of onKeyDown, not to this class's
                // override. Its result decides whether the field still receives the key.
                return SaleActivity.super.onKeyDown(keyCode, event);
            }
        });
        // Enter in the shop field moves focus to the depot field, writing "0" first when the field
        // is empty. Tab and star work as they do in the depot field.
        comandaMagazin.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (comandaMagazin.getText().toString().length() == 0 ){
                        comandaMagazin.setText("0");
                        comandaDepozit.requestFocus();
                    }else{
                        // The parsed value is not kept; non-numeric text throws a
                        // NumberFormatException before focus moves.
                        Float.parseFloat(comandaMagazin.getText().toString());
                        comandaDepozit.requestFocus();
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_TAB) {
                    comandaMagazin.setText("0");
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_STAR) {
                    comandaMagazin.append(".");
                    return true;
                }
                return SaleActivity.super.onKeyDown(keyCode, event);
            }
        });

        // Binds the scanner service by explicit action and package. mConnection powers the scanner
        // on when the binding completes.
        Intent bc = new Intent("com.falconroid.core.service.barcode.BarcodeService2D");
        bc.setPackage("com.falconroid.core.service.barcode");
        bindService(bc, mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_BARCODE_SERVICE_BROADCAST);
        // Scans reach BarcodeReceiver through this broadcast, and the registration lasts until
        // onDestroy.
        registerReceiver(mReceiver, filter);

        // Created here but only registered between onResume and onPause.
        pairingRequest = new PairingRequest();

        // Beep played by mHandler after each scan.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

        //get device host name
        Process process = null;
        try {
            // Reads the net.hostname system property through getprop. The whole output text
            // becomes deviceHostname, which is sent as DEVICE_NAME with each sale. A failure here
            // is rethrown as a RuntimeException and ends onCreate.
            process = Runtime.getRuntime().exec("getprop net.hostname");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            int read;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();
            process.waitFor();
            deviceHostname = output.toString();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Connect to bluetooth printer
        mService = new BluetoothService(this, mHandlerBluetooth);
        connectToPrinter(false);
    }

    /**
     * Drives the printer connection in stages tracked by startedReconnect. With fromDisconnect
     * true, the service is only recreated. Otherwise a count above 0 is reset to 0 and nothing
     * else happens, so a plain call right after a counted one only re-arms the next. With a count
     * of 0, the first paired device whose name contains PBTPR_ is connected and its address saved.
     * With no paired devices, the saved address is tried instead. Either way, the count then rises
     * by one.
     */
    private void connectToPrinter(Boolean fromDisconnect){
        Log.e("ZARAG", "Start printer connecting...");
        // A fresh service is created only when no printer is connected and no staged retry is
        // running.
        if(!isPrinterAvailable && startedReconnect == 0) {
            mService = new BluetoothService(this, mHandlerBluetooth);
        }
        if(fromDisconnect){
            Log.e("ZARAG", "Connecting from disconect...");
            mService = new BluetoothService(this, mHandlerBluetooth);
        }else if(startedReconnect > 0){
            Log.e("ZARAG", "Allready started reconnect...Counter: " + startedReconnect);
            startedReconnect = 0;
        }else{
            Set<BluetoothDevice> pairedDevices = mService.getPairedDev();
            if (pairedDevices.size() > 0) {
                Log.e("ZARAG", "We have bt paired devices: " + pairedDevices.size());
                // The first match wins. The loop stops after connect, and the device address
                // becomes the saved printer for later fallbacks.
                for (BluetoothDevice device : pairedDevices) {
                    if(device.getName().contains("PBTPR_")) {
                        Log.e("ZARAG", "We have paired device: " + device.getName());
                        printerName = device.getAddress();
                        gs.savePrinterMacAddress(printerName);
                        mService.connect(device);
                        mService.getState();
                        Log.e("ZARAG", "We have paired device: " + device.getName());
                        break;
                    }
                }
                // Counted even when no name matched, so the next plain call resets the count
                // instead of scanning again.
                startedReconnect++;
            }else{
                // Without paired devices, the saved address is used, but only when Bluetooth is
                // open and available; otherwise the service is recreated.
                if(gs.getPrinterMacAddress().length() > 0){
                    int state = mService.getState();
                    Log.e("ZARAG", "We don't have paired devices but have saved device with state: " + state);
                    if (mService.isBTopen() && mService.isAvailable()) {
                        mService.connect(mService.getDevByMac(gs.getPrinterMacAddress()));
                        Toast.makeText(this, "Introduceti Parola: 4598", Toast.LENGTH_LONG).show();
                    }else{
                        Log.e("ZARAG", "Bt not connected, start listen again");
                        mService = new BluetoothService(this, mHandlerBluetooth);
                    }
                }else {
                    Log.e("ZARAG", "...No devices...");
                }
                startedReconnect++;
            }
        }
    }

    /**
     * Posts the scanned product's PRICE_ID. When the server returns a non-empty JSON array of
     * related products, a dialog opens to pick one and add it to the cart with its own quantities.
     */
    private void checkProductForConnex(final String price_id, final String prod_name){
        String url = getString(R.string.api_url) + "get-marfa-conexa";

        NetworkPostRequest networkPost = new NetworkPostRequest();

        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("productid", price_id);

        networkPost.run(url, formBuilder.build(), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A non-success status closes the response and throws inside the callback, so no
                // dialog appears.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                } else {
                    // The body is read on OkHttp's callback thread, and all view work is then
                    // posted to the UI thread.
                    final String responseData = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final JSONArray resp = new JSONArray(responseData);
                                // An empty array means there are no related products, and no
                                // dialog is shown.
                                if(resp.length() > 0) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SaleActivity.this);

                                    View dView = getLayoutInflater().inflate(R.layout.conex_products,null);

                                    final String dialogTitle = "Pentru acest marfa exista "+resp.length()+" produs(e) aferent(e), Selectati produsul dorit si introduceti cantitatea pentru al adauga in lista.";
                                    // One slot more than the results, for the placeholder at index
                                    // 0. For example, two related products give the placeholder,
                                    // then name1 and name2.
                                    String[] spinnerArray = new String[resp.length() + 1];

                                    TextView tvTitle = dView.findViewById(R.id.textView4);
                                    tvTitle.setText(dialogTitle);

                                    final Spinner spn = dView.findViewById(R.id.spinnerConex);

                                    final TextView prodPrice = dView.findViewById(R.id.prodPrice);
                                    final TextView cantMag = dView.findViewById(R.id.cantMag);
                                    final TextView cantDep = dView.findViewById(R.id.cantDep);

                                    final EditText cantAddMag = dView.findViewById(R.id.cantAddMag);
                                    final TextView cantAddMagText = dView.findViewById(R.id.cantAddMagText);

                                    final EditText cantAddDep = dView.findViewById(R.id.cantAddDep);

                                    spinnerArray[0] = "Selectați din listă";

                                    for (int i = 0; i < resp.length() ; i++) {

                                        JSONObject row = resp.getJSONObject(i);
                                        String denMarfa = row.getString("DEN_MARFA");

                                        spinnerArray[i+1] = denMarfa;
                                    }

                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(SaleActivity.this.getApplicationContext(), R.layout.spinner_item, spinnerArray);
                                    adapter.setDropDownViewResource(R.layout.spinner_item);
                                    spn.setAdapter(adapter);

                                    // Spinner position i maps to resp index i-1 because of the
                                    // placeholder. For position 0, getJSONObject(-1) throws, and
                                    // the catch leaves the fields as they are.
                                    spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                                            if(parent.getItemAtPosition(i).toString().equals("")) {
                                                return;
                                            }
                                            try {

                                                JSONObject row = resp.getJSONObject(i-1);
                                                // Fetches price and stock synchronously on the UI
                                                // thread. On failure it returns an empty object, so
                                                // the getString calls below throw and nothing is
                                                // shown.
                                                JSONObject thisData = getJsonFromBarcode(row.getString("barcode"));

                                                prodPrice.setText("Pret: " + thisData.getString("PRET_CURENT"));
                                                cantMag.setText("Mag. " + thisData.getString("STOCMAG"));
                                                cantDep.setText("Dep. " + thisData.getString("STOCSCL"));

                                                cantAddMag.setText("0");
                                                cantAddDep.setText("0");

                                                // In shop mode, focus goes to the shop quantity with
                                                // its text selected so typing replaces it. Otherwise
                                                // the shop widgets are hidden and the depot field is
                                                // selected.
                                                if (eliberareMagazin.equals("1")) {
                                                    cantAddMag.requestFocus();
                                                    cantAddMag.setSelection(0, cantAddMag.getText().toString().length());
                                                } else {
                                                    cantMag.setVisibility(View.GONE);
                                                    cantAddMagText.setVisibility(View.GONE);
                                                    cantAddMag.setVisibility(View.GONE);
                                                    cantAddDep.setSelection(0, cantAddDep.getText().toString().length());
                                                    cantAddDep.requestFocus();
                                                }

                                                // The chosen product's data, with its barcode added,
                                                // is parked on the depot field's tag for the key
                                                // listener to read.
                                                thisData.put("barcode", row.getString("barcode"));
                                                cantAddDep.setTag(thisData);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                        }
                                    });

                                    // Enter in the dialog's depot quantity adds the selected
                                    // related product, using the same positivity rule as the main
                                    // screen.
                                    View.OnKeyListener cantAddKeyListener = new View.OnKeyListener() {

                                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && cantAddDep.getText().length() > 0) {

                                                        final float addCount = Float.parseFloat(cantAddDep.getText().toString());
                                                        float comMag = 0;
                                                        if (eliberareMagazin.equals("1")) {
                                                            comMag = Float.parseFloat(cantAddMag.getText().toString());
                                                        }
                                                        if(!(addCount > 0) && !(comMag > 0)) {
                                                            Toast.makeText(getApplicationContext(), "Eroare! Introduceți cantitatea!",
                                                                    Toast.LENGTH_LONG).show();
                                                        }else{

                                                            JSONObject lineData = new JSONObject();

                                                            try {
                                                                JSONObject jb = (JSONObject) cantAddDep.getTag();
                                                                String brcd = jb.getString("barcode");

                                                                // The related product becomes currentBarcode, so a
                                                                // later Enter in the main depot field would use it.
                                                                currentBarcode = jb;

                                                                currentBarcode.put("FROM_MAG", comMag + "");
                                                                currentBarcode.put("FROM_DEP", addCount + "");
                                                                // FROM_CONEX records the PRICE_ID of the product
                                                                // that led here. insertMarfaInBarcod sends it as
                                                                // conex, and sends "-1" for lines without it.
                                                                currentBarcode.put("FROM_CONEX", price_id);

                                                                // put replaces any entry already stored under this
                                                                // barcode; no merge dialog is shown on this path.
                                                                marfaScanata.put(brcd, currentBarcode);

                                                                final TableRow tr = new TableRow(getApplicationContext());
                                                                tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                                                tr.setTag(brcd);

                                                                final TableRow.LayoutParams lpDen = (TableRow.LayoutParams) findViewById(R.id.columnName).getLayoutParams();
                                                                final TableRow.LayoutParams lpCant = (TableRow.LayoutParams) findViewById(R.id.columnCant).getLayoutParams();

                                                                TextView tvDen = new TextView(getApplicationContext());
                                                                tvDen.setText(jb.getString("DEN_MARFA"));
                                                                tvDen.setLayoutParams(lpDen);
                                                                tvDen.setTextColor(Color.BLACK);
                                                                tvDen.setMaxLines(1);
                                                                tvDen.setEllipsize(TextUtils.TruncateAt.END);

                                                                float finalAdded = addCount + comMag;
                                                                TextView tvCant = new TextView(getApplicationContext());
                                                                tvCant.setText( finalAdded +"");
                                                                tvCant.setLayoutParams(lpCant);
                                                                tvCant.setGravity(Gravity.END);
                                                                tvCant.setTextColor(Color.BLACK);

                                                                tr.setClickable(true);
                                                                // The row dialog here shows only the product code,
                                                                // and its Șterge and Editează buttons are set up
                                                                // without checking needToReset.
                                                                tr.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        AlertDialog alertDialog = new AlertDialog.Builder(getInstance()).create();
                                                                        try {
                                                                            alertDialog.setTitle(marfaScanata.getJSONObject(tr.getTag().toString()).getString("COD_MARFA"));
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                            alertDialog.setTitle("Atentie");
                                                                        }
                                                                        alertDialog.setMessage("Selectați acțiunea dorită");
                                                                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Șterge", new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                // Delete removes the row first and then the entry,
                                                                                // before the totals are refreshed.
                                                                                productsTable.removeView(tr);
                                                                                marfaScanata.remove(tr.getTag().toString());
                                                                                recalculareTotaluri();
                                                                            }
                                                                        });

                                                                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Editează", new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {

                                                                                // Edit works as on the main path: reload by tag,
                                                                                // copy the stored quantities into the main fields,
                                                                                // then drop the row and the entry.
                                                                                getDataFromBarcode(tr.getTag().toString());

                                                                                try {
                                                                                    JSONObject jb = marfaScanata.getJSONObject(barcode.getText().toString());
                                                                                    float cmdMag = Float.parseFloat(jb.getString("FROM_MAG"));
                                                                                    float cmdDep = Float.parseFloat(jb.getString("FROM_DEP"));

                                                                                    comandaMagazin.setText(cmdMag+"");
                                                                                    comandaDepozit.setText(cmdDep+"");

                                                                                    // remove field from table
                                                                                    productsTable.removeView(tr);

                                                                                    // remove element from array with barcode of product
                                                                                    marfaScanata.remove(barcode.getText().toString());

                                                                                    // Recaculare total pe frontend
                                                                                    recalculareTotaluri();

                                                                                    comandaMagazin.requestFocusFromTouch();
                                                                                } catch (JSONException e) {

                                                                                }
                                                                            }
                                                                        });

                                                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Renunță", new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                // action for Cancel
                                                                                dialog.cancel();
                                                                            }
                                                                        });
                                                                        alertDialog.show();

                                                                    }
                                                                });

                                                                tr.addView(tvDen);
                                                                tr.addView(tvCant);
                                                                productsTable.addView(tr, 0);

                                                                recalculareTotaluri();

                                                                // Posted so the scroll runs after the new row has
                                                                // been laid out.
                                                                productsScroll.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        productsScroll.fullScroll(View.FOCUS_DOWN);
                                                                    }
                                                                });

                                                                // Clears the dialog fields so another related
                                                                // product can be added without reopening the dialog.
                                                                prodPrice.setText("Pret: 0");
                                                                cantMag.setText("Mag. 0");
                                                                cantDep.setText("Dep. 0");
                                                                cantAddMag.setText("0");
                                                                cantAddDep.setText("0");

                                                                if (eliberareMagazin.equals("1")) {
                                                                    cantAddMag.requestFocus();
                                                                    cantAddMag.setSelection(0, cantAddMag.getText().toString().length());
                                                                } else {
                                                                    cantMag.setVisibility(View.GONE);
                                                                    cantAddMagText.setVisibility(View.GONE);
                                                                    cantAddMag.setVisibility(View.GONE);
                                                                    cantAddDep.setSelection(0, cantAddDep.getText().toString().length());
                                                                    cantAddDep.requestFocus();
                                                                }

                                                                // Returns the spinner to the placeholder, ready for
                                                                // the next choice.
                                                                spn.setSelection(0);

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                return true;
                                            }
                                            // Other keys go to the superclass implementation of
                                            // onKeyUp.
                                            return SaleActivity.super.onKeyUp(keyCode, event);
                                        }
                                    };
                                    cantAddDep.setOnKeyListener(cantAddKeyListener);

                                    alertDialogBuilder.setView(dView);
                                    AlertDialog dlg = alertDialogBuilder.create();
                                    // The dialog's only button closes it; lines are added through
                                    // the Enter key, not through a dialog button.
                                    dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "Inchide", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,int which) {
                                                    dialog.dismiss();
                                                }
                                    });
                                    dlg.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        });

    }



    /**
     * Paired-device set read by the unable-to-connect handler before it removes bonds.
     */
    Set<BluetoothDevice> pairedDevices;
    /**
     * Printer connection. connectToPrinter recreates it, and onDestroy stops and clears it.
     */
    BluetoothService mService = null;
    PairingRequest pairingRequest;
    BluetoothDevice con_dev = null;
    /**
     * Set true on STATE_CONNECTED and false on STATE_NONE, on a failed connect and on a lost
     * connection. The print methods start a reconnect instead of printing while it is false.
     */
    private boolean isPrinterAvailable = false;
    /**
     * Set true after a successful sale, after a print and on an empty-cart submit. The next
     * getDataFromBarcode then runs resetForm, and main-path row dialogs hide delete and edit while
     * it is true.
     */
    private boolean needToReset = false;
    /**
     * Blocks a second sale submission while one is in flight. It is cleared in the request
     * callbacks and on an empty cart.
     */
    private boolean sendingNow = false;

    private String printerName = "";
    private String deviceHostname;
    private final String printBarcodeOnConnect = "";
    /**
     * Stage of printer recovery: 0 means none, 1 means bonds were removed, 2 means the shell
     * commands ran. connectToPrinter also raises and resets it, and a lost connection sets it back
     * to 0.
     */
    private int startedReconnect = 0;

    /**
     * Receives BluetoothService messages on the main thread and keeps isPrinterAvailable current.
     * Failed connections escalate through startedReconnect.
     */
    private final Handler mHandlerBluetooth = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("ZARAG", "Received bluetooth message: " + msg.what + " with arg1: " + msg.arg1);
            switch (msg.what) {
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    Log.e("ZARAG", "BluetoothService.MESSAGE_STATE_CHANGE");
                    switch (msg.arg1) {
                        // Connected: printing is allowed from now on.
                        case BluetoothService.STATE_CONNECTED:
                            Log.e("ZARAG", "BluetoothService.STATE_CONNECTED");
                            Toast.makeText(SaleActivity.this, "Printerul a fost connectat cu succes!", Toast.LENGTH_SHORT).show();
                            isPrinterAvailable = true;
                            if(printBarcodeOnConnect.length() > 0){ printBarcoder(printBarcodeOnConnect); }
                            break;
                        case BluetoothService.STATE_CONNECTING:
                            Log.e("ZARAG", "BluetoothService.STATE_CONNECTING");
                            break;
                        case BluetoothService.STATE_LISTEN:
                            Log.e("ZARAG", "BluetoothService.STATE_LISTEN");
                            break;
                        // STATE_NONE marks the printer as unavailable, so the next print first
                        // reconnects.
                        case BluetoothService.STATE_NONE:
                            isPrinterAvailable = false;
                            Log.e("ZARAG", "BluetoothService.STATE_NONE");
                            break;
                    }
                    break;
                case BluetoothService.MESSAGE_UNABLE_CONNECT:
                    Log.e("ZARAG", "BluetoothService.MESSAGE_UNABLE_CONNECT");
                    Toast.makeText(SaleActivity.this, "Nu ma pot conecta la printer!", Toast.LENGTH_LONG).show();
                    isPrinterAvailable = false;

                    // First failure: every paired device has its bond removed, then a reconnect
                    // runs with a new service.
                    if(startedReconnect == 0) {
                        startedReconnect = 1;
                        Log.e("ZARAG", "removing Bond");

                        pairedDevices = mService.getPairedDev();
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice device : pairedDevices) {
                                try {
                                    // removeBond is reached through reflection, so any failure
                                    // arrives as an exception here. It is only logged, and the
                                    // loop continues with the next device.
                                    Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                                    m.invoke(device, (Object[]) null);
                                } catch (Exception e) {
                                    Log.e("removeBondFailed", e.getMessage());
                                    Log.e("ZARAG", "removeBondFailed " + e.getMessage());
                                }
                            }
                        }
                        connectToPrinter(true);
                    }else if(startedReconnect == 1){
                        startedReconnect = 2;
                        Log.e("ZARAG", "Try turn bluetooth off/on");
                        // This handler runs on the main thread, so the su commands and their
                        // waitFor calls block it while they run.
                        final Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String command = "service call bluetooth_manager 8";
                                    Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
                                    proc.waitFor();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String command = "service call bluetooth_manager 6";
                                    Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
                                    proc.waitFor();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 3000);
                        // Uses the same 3000 ms delay as the second command but is posted after
                        // it, so it is queued to run after that command.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectToPrinter(true);
                            }
                        }, 3000);
                    }
                    break;
                // A lost connection resets the recovery stage, so the next failure starts again
                // with bond removal.
                case BluetoothService.MESSAGE_CONNECTION_LOST:
                    Log.e("ZARAG", "BluetoothService.MESSAGE_CONNECTION_LOST");
                    Toast.makeText(SaleActivity.this, "Bluetooth offline!", Toast.LENGTH_LONG).show();
                    isPrinterAvailable = false;
                    startedReconnect = 0;
                    break;
            }
        }
    };

    /*
        end of bluetooth section
     */


    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and removed in onPause, so pairing requests are handled only
        // while the screen is in front.
        registerReceiver(pairingRequest, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));

        Log.e("ZARAG", "onResume");
        // Check if bluetooth is turned on
        if(mService != null && !mService.isBTopen()) {
            Log.e("ZARAG", "From on resume, turn bt on");
            try {
                String command = "service call bluetooth_manager 6";
                Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
                proc.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is only logged.
            unregisterReceiver(pairingRequest);
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // mBarcodeService is null if the service never connected. The NullPointerException
            // falls into the generic catch, so teardown continues.
            mBarcodeService.powerOff();
        } catch (RemoteException ex) {
        /* Handle remote exception */
        } catch (Exception e){
            e.printStackTrace();
        }
        // Undoes the receiver registration and the service binding made in onCreate.
        unregisterReceiver(mReceiver);
        unbindService(mConnection);

        // Stops the printer connection and clears mService, so onResume skips its Bluetooth check.
        if (mService != null) {
            mService.stop();
        }
        mService = null;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        fisaMarfii = menu.findItem(R.id.fisaMarfii);
        stocSedii = menu.findItem(R.id.stocSedii);
        printBarcode = menu.findItem(R.id.printBarcode);
        printLastBarcode = menu.findItem(R.id.printLastBarcode);
        getWeekStats = menu.findItem(R.id.showWeekStats);
        // week stats are shown only for sediu 1 and 2
        if(sediuId.equals("1") || sediuId.equals("2")) { getWeekStats.setVisible(true); }
        return true;
    }

    /**
     * Clears the product panel after a line is added or a sale is submitted. The cart, the table,
     * the barcode text and needToReset stay as they are.
     */
    public void resetPartial(){
        setTitle("Vânzare "+ sediuName);
        comandaMagazin.setText("0");
        comandaDepozit.setText("0");
        product_name.setText("Scanați barcodul");
        currentPrice.setText("0.00");
        stocMagazin.setText("0.00");
        stocDepozit.setText("0.00");
        fisaMarfii.setVisible(false);
        stocSedii.setVisible(false);
    }

    /**
     * Full reset for a new sale. It clears all fields, removes every row, zeros the totals, starts
     * an empty marfaScanata and clears needToReset. getDataFromBarcode calls it on the first scan
     * after a sale.
     */
    public void resetForm(){
        setTitle("Vânzare "+ sediuName);
        comandaMagazin.setText("0");
        comandaDepozit.setText("0");
        product_name.setText("Scanați barcodul");
        currentPrice.setText("0.00");
        stocMagazin.setText("0.00");
        stocDepozit.setText("0.00");
        barcode.setText("0");
        productsTable.removeAllViews();
        printBarcode.setVisible(false);
        fisaMarfii.setVisible(false);
        stocSedii.setVisible(false);
        cartCount.setText("0");
        cartSum.setText("0.00");
        barcode.requestFocus();
        needToReset = false;
        marfaScanata = new JSONObject();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each id has its own if; since item ids differ, one branch runs and the superclass result
        // is returned.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // Settings open in MainActivity with accessSettings 1 in the extras, and this screen
            // finishes.
            Intent settingsIntent = new Intent(this, MainActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle b = new Bundle();
            b.putInt("accessSettings", 1);
            settingsIntent.putExtras(b);
            startActivity(settingsIntent);
            finish();
        }
        if(id == R.id.wifiinfo) {
            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifi = wm.getConnectionInfo();
            String ssid = wifi.getSSID();
            String macAddress;
            // Up to API 21 the MAC comes from WifiInfo; later versions use the value
            // GlobalState.getMacAddress() returns, lower-cased.
            if (android.os.Build.VERSION.SDK_INT <= 21) {
                macAddress = wifi.getMacAddress();
            } else {
                macAddress = gs.getMacAddress().toLowerCase();
            }
            int ip = wifi.getIpAddress();
            // getIpAddress packs the IPv4 address with the first number in the lowest byte, so the
            // bytes are printed from lowest to highest.
            String ipAddress = String.format("%d.%d.%d.%d",(ip & 0xff),(ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(ssid);
            String resolvedIp = "api.shop.example";
            // Resolves the API host synchronously. On failure the dialog shows the unresolved name
            // instead of an address.
            try {
                resolvedIp = InetAddress.getByName("api.shop.example").getHostAddress();
            } catch (IOException e) {
                e.printStackTrace();
            }
            alertDialog.setMessage("IP: " + ipAddress +"\nAPI IP: "+resolvedIp+"\nWIFI MAC: "+macAddress);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        // Posts the company, the site and the barcode field, and shows the raw response text as
        // the dialog message. Only a timeout gets its own toast.
        if(id == R.id.fisaMarfii) {
            try {
                String url = api_url+"fisa";
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("COMP", companyId)
                        .addFormDataPart("SEDIU", sediuId)
                        .addFormDataPart("barcode", barcode.getText().toString())
                        .build();
                Request request = new Request.Builder().url(url).post(requestBody).build();
                Response response = client.newCall(request).execute();
                String responseData = response.body().string();
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Fisa "+ getTitle());
                alertDialog.setMessage(responseData);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            } catch (IOException e) {
                if(e instanceof SocketTimeoutException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SaleActivity.this, "No internet!!!", Toast.LENGTH_LONG).show();
                        }
                    });

                }
                e.printStackTrace();
            }
        }
        // The same request as a product lookup, but with a fixed SEDIU value of "12" instead of
        // sediuId, and the raw response is shown as text.
        if(id == R.id.stocSedii) {
            try {
                String url = api_url+"get-barcode-info";
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("COMP", companyId)
                        .addFormDataPart("SEDIU", "12")
                        .addFormDataPart("barcode", barcode.getText().toString())
                        .build();
                Request request = new Request.Builder().url(url).post(requestBody).build();
                Response response = client.newCall(request).execute();
                String responseData = response.body().string();
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Stoc sedii");
                alertDialog.setMessage(responseData);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            } catch (IOException e) {

                if(e instanceof SocketTimeoutException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SaleActivity.this, "No internet!!!", Toast.LENGTH_LONG).show();
                        }
                    });

                }
                e.printStackTrace();

            }
        }
        if(id == R.id.printBarcode) {
            printBarcode();
        }
        // Sends the task back, finishes every activity of the task and ends the process.
        if(id == R.id.quit) {
            moveTaskToBack(true);
            finishAffinity();
            System.exit(0);
        }
        // printBarcoder returns at once while lastPrintedBarcode is still null.
        if(id == R.id.printLastBarcode) {
            printBarcoder(lastPrintedBarcode);
        }
        // Posts the seller id and renders the returned HTML in a WebView inside the dialog. Any
        // exception is caught, with a toast only for timeouts.
        if(id == R.id.showWeekStats) {
            try {
                String url = api_url+"get-week-stats-html";

                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("contact_id", gs.getSellerId()+"")
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();

                Response response = client.newCall(request).execute();
                String responseData = response.body().string();

                WebView webView = new WebView(this);
                webView.loadData(responseData,"text/html", "utf-8");

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Statistica");
                alertDialog.setView(webView)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();

            } catch (Exception e) {
                if(e instanceof SocketTimeoutException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SaleActivity.this, "No internet!!!", Toast.LENGTH_LONG).show();
                        }
                    });

                }
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }




    /**
     * Handles one scanned or reloaded barcode on the UI thread; after a finished sale, the form is
     * reset first. Codes beginning with 22 submit the cart under that code. Any other code is
     * looked up synchronously: the first object of the returned array fills the product panel and
     * becomes currentBarcode, and focus moves to the quantity field for the current mode.
     */
    public void getDataFromBarcode(final String barcod) {
        if (needToReset){
            resetForm();
        }
        // Set before the lookup so the field shows the code even if the request fails; a code the
        // server rejects later resets it to "0".
        barcode.setText(barcod);
        // Such codes are not looked up. They go to insertMarfaInBarcod with fromPrinter false, so
        // the cart is submitted under the scanned code without printing.
        if(barcod.startsWith("22")){
            insertMarfaInBarcod(barcod, false);
        }else {
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("COMP", companyId)
                    .addFormDataPart("SEDIU", sediuId)
                    .addFormDataPart("barcode", barcod)
                    .build();

            String url = api_url + "get-barcode-info";
            Request request = new Request.Builder().url(url).post(requestBody).build();

            try {
                // Synchronous request on the calling thread, which for scans is the main thread.
                Response response = client.newCall(request).execute();
                String responseData = response.body().string();

                // The server answers with a JSON array. An empty array or a non-JSON body throws a
                // JSONException, which is handled below as a wrong barcode.
                JSONArray fisaMarfiiA = new JSONArray(responseData);
                JSONObject jb = fisaMarfiiA.getJSONObject(0);

                product_name.setText(jb.getString("DEN_MARFA"));
                currentPrice.setText(jb.getString("PRET_CURENT"));
                stocMagazin.setText(jb.getString("STOCMAG"));
                stocDepozit.setText(jb.getString("STOCSCL"));
                setTitle(jb.getString("COD_MARFA"));

                currentBarcode = jb;

                fisaMarfii.setVisible(true);
                stocSedii.setVisible(true);

                // Final focus goes to the shop field in shop mode, otherwise to the depot field;
                // each is preset to "0".
                barcode.requestFocus();
                if (eliberareMagazin.equals("1")) {
                    comandaMagazin.setText("0");
                    comandaMagazin.requestFocus();

                } else {
                    comandaDepozit.setText("0");
                    comandaDepozit.requestFocus();
                }

            } catch (IOException e) {
                // Only a timeout produces a toast. Other network errors are just logged, and the
                // panel keeps its previous product.
                if (e instanceof SocketTimeoutException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SaleActivity.this, "No internet!!!", Toast.LENGTH_LONG).show();
                        }
                    });

                }
                e.printStackTrace();

            } catch (JSONException exception) {
                // runOnUiThread runs the block at once when already on the UI thread; the barcode
                // field is set back to "0".
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SaleActivity.this, "Barcod gresit!", Toast.LENGTH_LONG).show();
                        barcode.setText("0");
                    }
                });

                exception.printStackTrace();

            }
        }

    }

    /**
     * The same lookup as getDataFromBarcode, but it returns the first product object without
     * touching the form. On any network or JSON error it returns the empty js object, so callers
     * get a JSONException when they read fields.
     */
    public JSONObject getJsonFromBarcode(final String barcod) {
        final JSONObject js = new JSONObject();
        final String url = api_url + "get-barcode-info";
        final RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("COMP", companyId)
                .addFormDataPart("SEDIU", sediuId)
                .addFormDataPart("barcode", barcod)
                .build();

        final Request request = new Request.Builder().url(url).post(requestBody).build();
        try {
            Response response = client.newCall(request).execute();
            String responseData = response.body().string();

            JSONArray fisaMarfiiA = new JSONArray(responseData);
            JSONObject jb = fisaMarfiiA.getJSONObject(0);

            return jb;
        } catch (IOException e) {
            if (e instanceof SocketTimeoutException) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SaleActivity.this, "No internet!!!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            e.printStackTrace();
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return js;
    }

    /**
     * Submits the whole cart as a sale under barcod, with sendingNow blocking a second submission
     * until the request ends. On success the form is marked for reset and the barcode field shows
     * the code. When fromPrinter is true, the code is also printed and remembered for reprinting.
     */
    public void insertMarfaInBarcod(final String barcod, final boolean fromPrinter) {
        if(!sendingNow) {
            sendingNow = true;
            try {
                Iterator<String> keys = marfaScanata.keys();
                // Header fields, plus one indexed group per cart entry. For example, two entries
                // give marfa[0][tov_id], marfa[0][mag], marfa[0][dep], marfa[0][conex], then the
                // same four fields under marfa[1], in marfaScanata's key order.
                FormBody.Builder formBuilder = new FormBody.Builder()
                        .add("COMP", companyId)
                        .add("SEDIU", sediuId)
                        .add("BARCODE", barcod)
                        .add("DEVICE_NAME", deviceHostname)
                        .add("CONTACTID", gs.getSellerId() + "");
                int i = 0;
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject elem = marfaScanata.getJSONObject(key);

                    formBuilder.add("marfa[" + i + "][tov_id]", elem.getString("PRICE_ID"));
                    formBuilder.add("marfa[" + i + "][mag]", elem.getString("FROM_MAG"));
                    formBuilder.add("marfa[" + i + "][dep]", elem.getString("FROM_DEP"));
                    // Lines added from the related-products dialog carry their FROM_CONEX value;
                    // all others send "-1".
                    formBuilder.add("marfa[" + i + "][conex]", elem.has("FROM_CONEX") ? elem.getString("FROM_CONEX") : "-1");

                    i++;
                }


                // An empty cart is not sent; it only shows a toast and marks the form for reset.
                if(i>0) {

                    String url = api_url+"vinzare";

                    NetworkPostRequest networkPost = new NetworkPostRequest();
                    networkPost.run(url, formBuilder.build(), new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SaleActivity.this, "Eroare! Mai incercati o data!", Toast.LENGTH_SHORT).show();
                                    sendingNow = false;
                                }
                            });
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is never read, so the response is closed at once;
                            // isSuccessful only looks at the status code.
                            response.close();
                            try {
                                if (!response.isSuccessful()) {
                                    // Thrown to reach the catch below, which shows the error toast
                                    // and clears sendingNow on the UI thread.
                                    throw new IOException("Unexpected code " + response);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Marks the cart as finished: the next scan resets the
                                            // form, and main-path row dialogs stop offering delete
                                            // and edit.
                                            needToReset = true;
                                            sendingNow = false;

                                            resetPartial();

                                            // Codul de bare barcod
                                            barcode.setText(barcod);
                                            Toast.makeText(SaleActivity.this, "Succes! Barcod " + barcod, Toast.LENGTH_SHORT).show();

                                            // Printing and remembering the code happen only for
                                            // submissions started by printBarcode.
                                            if (fromPrinter) {
                                                printBarcoder(barcod);
                                                lastPrintedBarcode = barcod;
                                                printLastBarcode.setVisible(true);
                                            }
                                        }
                                    });


                                }
                            } catch (IOException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SaleActivity.this, "Eroare. Marfa nu a fost salvata! Mai incercati o data!", Toast.LENGTH_LONG).show();
                                        sendingNow = false;
                                        e.printStackTrace();
                                    }
                                });

                            }
                        }
                    });
                }else{
                    Toast.makeText(this, "Adaugati marfa mai intii!", Toast.LENGTH_SHORT).show();
                    needToReset = true;
                    sendingNow = false;
                }
            } catch (JSONException e) {
                // A cart entry missing PRICE_ID, FROM_MAG or FROM_DEP ends here, before any
                // request is sent.
                Toast.makeText(this, "Eroare. Marfa nu a fost salvata! Mai incercati o data!", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }else{
            // While a submission is in flight, further attempts only show this message.
            Toast.makeText(this, "Asteptati, marfa se inscrie in barcod!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns false when no row is tagged with barcode. Otherwise it shows a dialog with three
     * choices and returns true at once, before the user picks: add the new quantities to the old,
     * replace them, or keep the line. For example, an existing 2.0 with a new depot 3 and shop 0
     * offers Adaugă 3.0 (the row becomes 5.0), Păstrează 3.0 and Păstrează 2.0.
     */
    public boolean checkIfRowExists(final String barcode, final float addCountIfExists, final float comandaMagazin){
        for(int i = 0; i < productsTable.getChildCount();i++){

            View v = productsTable.getChildAt(i);
            final float totalAdd = addCountIfExists + comandaMagazin;

            // Only TableRow children carry a barcode tag.
            if(v instanceof TableRow){
                final TableRow tr = (TableRow) v;
                if(tr.getTag().toString().equals(barcode)){

                    // The second cell of a row holds the combined quantity text written when the
                    // row was built.
                    final TextView    cant = (TextView)tr.getChildAt(1);
                    float current = Float.parseFloat(cant.getText().toString());
                    String txtd = "Această marfă deja există în listă în cantitate de "+current+" buc. Selectați acțiunea dorită";
                    String txtSum = "Adaugă "+ totalAdd + "";
                    String txtRewr = "Păstrează "+totalAdd;
                    String txtKeep = "Păstrează "+current;

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater inflater = this.getLayoutInflater();
                    View dialogExisting = inflater.inflate(R.layout.dialog_existing, null);

                    TextView txt_dia = dialogExisting.findViewById(R.id.txt_dia);
                    txt_dia.setText(txtd);

                    builder.setView(dialogExisting);
                    builder.setPositiveButton(txtSum, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Sum: the row shows the old total plus the new total, and
                                    // each stored quantity gets its own increment, for example a
                                    // FROM_DEP of 2.0 plus 3 gives 5.0.
                                    cant.setText((current+totalAdd)+"");

                                    // Search element in marfa and add value
                                    try {
                                        JSONObject jb = marfaScanata.getJSONObject(barcode);

                                        float cmdMag = Float.parseFloat(jb.getString("FROM_MAG"));
                                        float cmdDep = Float.parseFloat(jb.getString("FROM_DEP"));

                                        jb.put("FROM_MAG", (comandaMagazin + cmdMag)+"");
                                        jb.put("FROM_DEP", (addCountIfExists + cmdDep)+"");

                                        recalculareTotaluri();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    dialog.cancel();
                                }
                            });
                    builder.setNeutralButton(txtRewr, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Replace: the row and both stored quantities take the new
                                    // values.
                                    cant.setText(totalAdd+"");

                                    // Search element in marfa and add value
                                    try {
                                        JSONObject jb = marfaScanata.getJSONObject(barcode);
                                        jb.put("FROM_MAG", comandaMagazin+"");
                                        jb.put("FROM_DEP", addCountIfExists +"");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    recalculareTotaluri();
                                    dialog.cancel();
                                }
                            });
                    // Keep: nothing changes.
                    builder.setNegativeButton(txtKeep, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // The caller treats true as handled, so no new row is built while the dialog
                    // is open.
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Rebuilds the totals from marfaScanata as the sum of PRET_CURENT × (FROM_MAG + FROM_DEP) over
     * all entries; for example, a price of 12.5 with quantities 1 and 2 gives 37.50. The count
     * shown is the number of entries, meaning distinct barcodes, not units.
     */
    private void recalculareTotaluri(){
        float carts = 0;
        try {
            Iterator<String> keys = marfaScanata.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject elem = marfaScanata.getJSONObject(key);
                carts = (float) (carts + (elem.getDouble("PRET_CURENT") * ((elem.getDouble("FROM_MAG") + elem.getDouble("FROM_DEP")))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cartCount.setText(marfaScanata.length() + "");
        // Formatted with the default locale, so the decimal separator follows the device language.
        cartSum.setText(String.format("%.2f", carts));
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back finishes the activity and removes its task.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAndRemoveTask();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_F1) {
            printBarcode();
            Log.e("ZARAG", "F1 press, Print barcode");
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_F2) {
            printBarcoder(lastPrintedBarcode);
            Log.e("ZARAG", "F2 press, Print last barcode");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts a printed sale and needs a connected printer and at least one row. It fetches a fresh
     * barcode from the server as plain text and submits the cart under it with fromPrinter true,
     * so printing happens only after the sale is saved.
     */
    public void printBarcode() {
        // Without a printer it starts a reconnect and asks the user to retry, because the
        // connection completes later through mHandlerBluetooth.
        if(!isPrinterAvailable) {
            connectToPrinter(false);
            Toast.makeText(sInstance, "Printer inexistent, Reconectare...reincercati in 3 sec.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (productsTable.getChildCount() > 0) {

            String url = api_url+"get-barcode";
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("COMP", companyId)
                    .addFormDataPart("SEDIU", sediuId)
                    .build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            try {
                // Synchronous request on the calling thread; the response body is used whole as
                // the barcode.
                Response response = client.newCall(request).execute();
                String barcod = response.body().string();
                insertMarfaInBarcod(barcod, true);

            } catch (IOException e) {
                if (e instanceof SocketTimeoutException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SaleActivity.this, "No internet!!!", Toast.LENGTH_LONG).show();
                        }
                    });

                }
                // Any network error, timeouts included, also shows this toast.
                Toast.makeText(sInstance, "Eroare la primirea barcodului", Toast.LENGTH_SHORT).show();
                e.printStackTrace();

            }
        }else{
            Toast.makeText(sInstance, "Adaugati marfa mai intii!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes scanner bytes in the named charset. It returns null when the charset is not
     * supported, so the caller can try another.
     */
    private String decode(byte[] bData, String charsetName) throws IOException {
        // Create a stream for read the byte array
        ByteArrayInputStream bis = new ByteArrayInputStream(bData);

        // Buffer for store readed data
        char[] chArray;
        // Create a stream that decodes with the given charset

        InputStreamReader isr;
        try {
            // instantiating the InputStreamReader will
            // throw UnsuportedEncodingException if the charsetName
            // are unsupported
            isr = new InputStreamReader(bis, charsetName);
        } catch(UnsupportedEncodingException e) {
            // Unsupported charset
            return null;
        }

        // Create a the buffer
        chArray = new char[bData.length];

        // Read the data into buffer
        int iReaded = isr.read(chArray, 0, chArray.length);

        // Close the streams
        bis.close();
        isr.close();

        //  Create the UTF-16 string
        return new String(chArray, 0, iReaded);
    }

    /**
     * Hands the decoded code to mHandler, which looks it up and beeps.
     */
    private void updateBarcode(String barcode) {
        Message msg = new Message();
        msg.what = MSG_UPDATE_BARCODE;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BARCODE, barcode);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Queues MSG_ENABLE_TRIG on mHandler; it is called after the scanner service has been powered
     * on.
     */
    private void enableTrig() {
        Message msg = new Message();
        msg.what = MSG_ENABLE_TRIG;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BARCODE, "");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }



    @Override
    public void onBackPressed() {
        // Back does not return to a previous screen: the task goes to the background and the
        // process is killed.
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * Sends barcode to the Bluetooth printer as raw command bytes: four setup commands, then a
     * barcode command made of a four-byte header and one byte per digit, then three line feeds. A
     * null code returns silently, and without a printer a reconnect starts instead. Printing marks
     * the form for reset.
     */
    public void printBarcoder(String barcode) {
        if(barcode == null)
            return;

        if(!isPrinterAvailable) {
            connectToPrinter(false);
            Toast.makeText(sInstance, "Printer inexistent, Reconectare...reincercati in 3 sec.", Toast.LENGTH_SHORT).show();
            return;
        }

        byte[] fullCut = new byte[]{0x1D, 0x48, 0x02};mService.write(fullCut);
        byte[] setsize = new byte[]{0x1D, 104, 100};mService.write(setsize);
        byte[] setfont = new byte[]{0x1D, 119 , 2};mService.write(setfont);
        byte[] setfont1 = new byte[]{0x1D, 0x4C, (byte) 0 , 0};mService.write(setfont1);
        byte[] codeBNumbers = new byte[]{0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39};
        // 0   1     2     3     4     5     6     7     8     9
        byte[] cmd = new byte[barcode.trim().length() + 4];
        // The header fills cmd[0] to cmd[3]; for example, a 13-digit code gives a 17-byte command.
        cmd[0] = 0x1D;
        cmd[1] = 0x6B;
        cmd[2] = 0x49;
        cmd[3] = 9;

        // One string per character, and each digit's value indexes codeBNumbers. A non-digit makes
        // Integer.parseInt throw a NumberFormatException.
        String[] barcodeArray = barcode.split("");
        int ux = 0;

        for (int i=4;i<cmd.length;i++) {
            cmd[i] = codeBNumbers[Integer.parseInt(barcodeArray[ux])];
            ux++;
        }
        mService.write(cmd);
        // Line feeds are sent through the service's text path with GBK encoding, after the barcode
        // command.
        mService.sendMessage("\n\n\n", "GBK");
        // A printed code counts as a finished sale, so the next scan clears the form.
        needToReset = true;
    }

    /**
     * Turns a scanner broadcast into a barcode string, passes it on and then switches the scanner
     * trigger off.
     */
    public class BarcodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(ACTION_BARCODE_SERVICE_BROADCAST)) {
                byte[] bData = intent.getExtras().getByteArray(KEY_BARCODE);
                String strBarcode;
                try {
                    String charset = "UTF-8";
                    // Tries UTF-8 first, and GBK only when decode returns null for an unsupported
                    // charset.
                    strBarcode = decode(bData, charset);
                    if (strBarcode == null) {
                        charset = "GBK";
                        strBarcode = decode(bData, charset);
                    }
                } catch (IOException e) {
                    // A read error drops the scan and skips trigOff.
                    return;
                }
                if (strBarcode != null) {
                    updateBarcode(strBarcode);
                }
                try {
                    // mBarcodeService is null until the service connects and again after it
                    // disconnects; that NullPointerException is only logged.
                    mBarcodeService.trigOff();
                } catch (RemoteException e) {
                    /* Handle remote exception */
                }
                catch (NullPointerException e){
                    e.printStackTrace();
                }
            }

        }
    }
}
