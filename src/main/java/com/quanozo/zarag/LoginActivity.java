/*
 * Logs a seller in by contact code, either typed into a field or read by a bound barcode scanner
 * service, then opens the screen chosen by the stored working mode. Scans arrive as broadcasts
 * whose byte payload is decoded to text and passed through mHandler to loginUser, the same method
 * that the card click and the Enter key call. loginUser posts the code to the login endpoint. On a
 * non-empty JSON reply it stores the seller in GlobalState, starts InsertStats to report device
 * details, and opens the next activity. onCreate binds the service and registers the receiver, and
 * onDestroy powers the scanner off and undoes both.
 */
package com.quanozo.zarag;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.falconroid.core.service.barcode.IBarcodeService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    // For barcode service
    private static final int MSG_UPDATE_BARCODE = 1;
    private static final int MSG_UPDATE_STATUS = 2;
    private static final int MSG_ENABLE_TRIG = 3;

    /**
     * The receiver is registered for this action. The scanner's broadcasts carry the raw barcode
     * bytes under KEY_BARCODE, and the same key also carries the decoded string inside handler
     * messages.
     */
    public static final String ACTION_BARCODE_SERVICE_BROADCAST = "action_barcode_broadcast";
    public static final String KEY_BARCODE = "key_barcode";

    /**
     * Stays null until onServiceConnected runs and again after a disconnect. That is why callers
     * catch NullPointerException around its calls.
     */
    private IBarcodeService mBarcodeService;

    public OkHttpClient client;

    /**
     * Set in onCreate. InsertStats reads it through getInstance to reach a PackageManager from its
     * background thread.
     */
    public static LoginActivity mInstance = null;


    public AlertDialog dialog;

    GlobalState gs;

    private CardView cv;
    private EditText contactId;

    private String tempFilePath;
    private String propReplaceFilePath;

    /**
     * Comes from GlobalState in onCreate. After a successful login, only its "workingMode" entry
     * is read.
     */
    private JSONObject preferences;

    /**
     * Filled from the package info in onCreate and sent to the stats endpoint as ml_app_version.
     * It stays 0 if the lookup fails.
     */
    public int versionCode;

    public static synchronized LoginActivity getInstance() {
        return mInstance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // The Application object is expected to be a GlobalState. It holds the preferences, the
        // seller data and the keyboard helper used below.
        gs = ((GlobalState) LoginActivity.this.getApplication());

        cv = findViewById(R.id.cardView);
        contactId = findViewById(R.id.contact_id);

        mInstance = this;

        // prop_replace
        propReplaceFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/prop_replace.txt";

        // Tapping the card logs in with the field's text. An empty field only shows a toast and
        // sends no request.
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cont = contactId.getText().toString();
                if(cont.length() > 0){
                    loginUser(cont);
                }else{
                    Toast.makeText(LoginActivity.this, "Introduceti sau scanati codul personal", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Hides the soft keyboard whenever the field gains focus, so input comes from the scanner
        // or a hardware keyboard.
        contactId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    GlobalState.closeKeyboard(LoginActivity.this, v);
                }
            }
        });

        // contactId listeners
        contactId.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Hides the keyboard again as soon as any text appears, for example after a scan has
            // been typed into the field.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (contactId.getText().length() > 0) {
                    View view = getCurrentFocus();
                    GlobalState.closeKeyboard(LoginActivity.this, view);
                }
            }
        });

        contactId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int code, KeyEvent keyevent) {
                // A login starts only on the key-down half of Enter, so one press sends one
                // request. The event is then passed to the activity's onKeyDown, and that result
                // is returned.
                if (keyevent.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_ENTER){
                    if(contactId.getText().length() > 0){
                        loginUser(contactId.getText().toString());
                    }
                }
                return LoginActivity.super.onKeyDown(code, keyevent);
            }
        });



        // Binding by explicit package and action starts the scanner service if needed. mConnection
        // receives the binder asynchronously, so mBarcodeService is not usable yet when onCreate
        // returns.
        Intent bc = new Intent("com.falconroid.core.service.barcode.BarcodeService2D");
        bc.setPackage("com.falconroid.core.service.barcode");
        bindService(bc, mConnection, Context.BIND_AUTO_CREATE);



        // Register for barcode scan broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_BARCODE_SERVICE_BROADCAST);
        registerReceiver(mReceiver, filter);

        // Uses the same timeouts as getClient, which only builds a client if this field is null.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();


        preferences = gs.getPreferences();

        PackageInfo pInfo = null;
        try{
            // If the package lookup throws, versionCode keeps its default of 0 and no version
            // toast is shown.
            pInfo = this.getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0);
            versionCode = pInfo.versionCode;
            Toast.makeText(LoginActivity.this, "App Version: " + versionCode, Toast.LENGTH_SHORT).show();
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        // Turning On bluetooth if closed
        try {
            // Runs a root shell service call when the adapter reports disabled. waitFor blocks
            // onCreate until that command exits. Any exception is printed and ignored, including
            // the one thrown on a device with no adapter, where getDefaultAdapter returns null.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                String[] cmds = {"su", "-c", "service call bluetooth_manager 6"};
                Process proc = Runtime.getRuntime().exec(cmds);
                proc.waitFor();
            }
        }catch(Exception e){
            e.printStackTrace();
        }


    }

    public void loginUser(String id) {

        // The dialog is dismissed on every exit path below: failure, non-success status, empty
        // reply, parse error and success.
        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Autentificare...");
        progressDialog.show();


        final String api_url = getString(R.string.api_url);
        String url = api_url + "login";


        final NetworkPostRequest networkPost = new NetworkPostRequest();
        FormBody.Builder formBuilder = new FormBody.Builder().add("contact_id", id);
        // NetworkPostRequest sends the form with "contact_id". The OkHttp callbacks below do not
        // run on the UI thread, so all toasts and navigation are handed to runOnUiThread.
        networkPost.run(url, formBuilder.build(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, "No internet!!!", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // For a non-success HTTP status, the user sees an error toast, and the response is
                // closed before the exception is thrown, so the connection is released.
                if (!response.isSuccessful()) {
                    progressDialog.dismiss();
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "Eroare la logare, Mai incercati.", Toast.LENGTH_LONG).show();
                        }
                    });
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                // The body is read here, off the UI thread, and only the resulting string is
                // passed into the UI runnable.
                final String responseData = response.body().string();

                LoginActivity.this.runOnUiThread(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             try {
                                                                 JSONArray resp = new JSONArray(responseData);
                                                                 // The server signals a rejected code with an empty
                                                                 // JSON array. A non-empty array is taken as success,
                                                                 // and only its first object's NUME_VINZATOR is used.
                                                                 if (resp.length() == 0) {
                                                                     Toast.makeText(LoginActivity.this, "Logarea a e\u0219uat!", Toast.LENGTH_SHORT).show();
                                                                     progressDialog.dismiss();
                                                                 } else {
                                                                     String numeVinzator = resp.getJSONObject(0).getString("NUME_VINZATOR");
                                                                     Toast.makeText(LoginActivity.this, "Logat cu succes ca " + numeVinzator, Toast.LENGTH_SHORT).show();
                                                                     // The contact code is parsed as an int here. A code
                                                                     // like "1042" is stored as 1042 together with the
                                                                     // seller name.
                                                                     gs.setSellerData(Integer.parseInt(id), numeVinzator);

                                                                     // INFO to our API
                                                                     InsertStats insert = new LoginActivity.InsertStats();
                                                                     // The stats report is fire-and-forget. Its result
                                                                     // never affects navigation.
                                                                     insert.execute(numeVinzator, String.valueOf(versionCode));

                                                                     if (progressDialog.isShowing()) {
                                                                         progressDialog.dismiss();
                                                                     }

                                                                     try {
                                                                         // workingMode picks the next screen: 1 opens sales,
                                                                         // 2 inventory, 3 barcode. Any other integer
                                                                         // dismisses the dialog but leaves the user on this
                                                                         // screen.
                                                                         int workingMode = preferences.getInt("workingMode");
                                                                         if (workingMode == 1) {
                                                                             Intent salesIntent = new Intent(LoginActivity.this, SaleActivity.class);
                                                                             salesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                             startActivity(salesIntent);
                                                                             finish();
                                                                         } else if (workingMode == 2) {
                                                                             Intent inventoryIntent = new Intent(LoginActivity.this, InventoryActivity.class);
                                                                             inventoryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                             startActivity(inventoryIntent);
                                                                             finish();
                                                                         } else if (workingMode == 3) {
                                                                             Intent barcodeIntent = new Intent(LoginActivity.this, BarcodeActivity.class);
                                                                             barcodeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                             startActivity(barcodeIntent);
                                                                             finish();
                                                                         }
                                                                     } catch (JSONException e) {
                                                                         e.printStackTrace();
                                                                         Intent settingsIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                                         settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                         // Pass to MainActivity that the user has accessed the settings page without authentication
                                                                         Bundle b = new Bundle();
                                                                         b.putInt("accessSettings", 1);
                                                                         settingsIntent.putExtras(b);
                                                                         startActivity(settingsIntent);
                                                                         finish();
                                                                     } catch (NullPointerException e) {
                                                                         e.printStackTrace();
                                                                         Intent settingsIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                                         settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                         // Pass to MainActivity that the user has accessed the settings page without authentication
                                                                         Bundle b = new Bundle();
                                                                         b.putInt("accessSettings", 1);
                                                                         settingsIntent.putExtras(b);
                                                                         startActivity(settingsIntent);
                                                                         finish();
                                                                     }
                                                                 }
                                                             } catch (JSONException e) {
                                                                 e.printStackTrace();
                                                                 progressDialog.dismiss();
                                                                 Toast.makeText(LoginActivity.this, "Eroare la logare, Mai incercati.", Toast.LENGTH_LONG).show();
                                                                 return;
                                                             }
                                                         }
                                                     }
                );
            }
        });
    }


    /**
     * Synchronized so that two threads calling it while the field is null build only one client.
     * The field is normally already set by onCreate.
     */
    public synchronized OkHttpClient getClient() {

        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Collects Wi-Fi, system, uptime and battery details on a background thread and posts them to
     * the stats endpoint. params[0] is the seller name and params[1] the app version code as text.
     */
    private class InsertStats extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {

            // User
            String loggedInManager = params[0];

            // WIFI INFO
            Context context = getApplicationContext();
            WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
            WifiInfo wifi = wm.getConnectionInfo();
            String ssid = wifi.getSSID();
            int ip = wifi.getIpAddress();
            String ipAddress = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
            String wifiMac = wifi.getMacAddress();
            // On API levels above 21 the MAC from WifiInfo is replaced by the value GlobalState
            // provides.
            if (Build.VERSION.SDK_INT > 21) {
                wifiMac = gs.getMacAddress();
            }
            int numberOfLevels = 5;
            // Maps the RSSI onto five buckets, so the reported strength is always between 0 and 4.
            int wifiSignalLevel = WifiManager.calculateSignalLevel(wifi.getRssi(), numberOfLevels);


            // SOFTWARE/HARDWARE SPECS

            String hostname = "";
            try {
                // Build's private static getString is called through reflection to read the
                // "net.hostname" system property. Any failure leaves the hostname as an empty
                // string.
                @SuppressLint("PrivateApi") Method getString = Build.class.getDeclaredMethod("getString", String.class);
                getString.setAccessible(true);
                hostname = getString.invoke(null, "net.hostname").toString();
            } catch (Exception ex) {

            }

            PackageInfo pInfo = null;
            try{
                pInfo = LoginActivity.getInstance().getPackageManager().getPackageInfo(LoginActivity.getInstance().getPackageName(), 0);
                int versionCode = pInfo.versionCode;
            }catch(PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }

            String androidVersion = Build.VERSION.RELEASE;

            // UPTIME
            int uptime_minutes = (int) ((SystemClock.uptimeMillis() / 1000) / 60);


            // BATTERY LEVEL
            Intent batteryStatus = null;
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast returns its last Intent
            // without subscribing to future ones.
            batteryStatus = context.registerReceiver(null, ifilter);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Level is scaled to a percentage and cut to a whole number. Level 45 with scale 100
            // gives 45.0, and level 37 with scale 50 gives 74.0.
            float batteryPct = (level * 100 / (float) scale);
            batteryPct = (int) batteryPct;

            final NetworkPostRequest networkPost = new NetworkPostRequest();
            FormBody.Builder formBuilder = new FormBody.Builder().add("hostname", hostname).add("ip_address", ipAddress).add("seller_username", loggedInManager)
                    .add("ml_app_version", params[1])
                    .add("wifi_ssid", ssid)
                    .add("wifi_signal_strength", String.valueOf(wifiSignalLevel))
                    .add("wifi_mac", wifiMac)
                    .add("android_version", androidVersion)
                    .add("uptime_minutes", String.valueOf(uptime_minutes))
                    .add("battery_percentage", String.valueOf(batteryPct));

            // The reply is ignored and failures are only printed, so a report that does not reach
            // the server is simply lost.
            networkPost.run("http://api.stats.example/api/info", formBuilder.build(), new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                }
            });

            return null;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // powerOff throws NullPointerException if the service never connected; that case is
            // caught so the cleanup below still runs.
            mBarcodeService.powerOff();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        // These calls undo the registerReceiver and bindService made in onCreate. Both must happen
        // before the activity is gone, or the receiver and connection leak.
        unregisterReceiver(mReceiver);
        unbindService(mConnection);

    }


    /**
     * Returns null only when the charset name is not supported. The receiver uses that null to
     * move on to its next charset.
     */
    private String decode(byte[] bData, String charsetName) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bData);
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(bis, charsetName);
        } catch (UnsupportedEncodingException e1) {
            return null;
        }
        // The buffer has one char per input byte. UTF-8 and GBK never produce more chars than
        // bytes, so one read is sized to hold the whole decoded text.
        char[] chArray = new char[bData.length];
        int iReaded = isr.read(chArray, 0, chArray.length);
        bis.close();
        isr.close();
        return new String(chArray, 0, iReaded);
    }

    /**
     * Wraps the decoded code in a message instead of calling loginUser directly, so the login
     * always starts from mHandler's looper.
     */
    private void updateBarcode(String strCode) {
        Message msg = new Message();
        msg.what = MSG_UPDATE_BARCODE;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BARCODE, strCode);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    // Handles barcode messages; a scanned code is used to log in.
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String strMsg = msg.getData().getString(KEY_BARCODE);
            switch (msg.what) {
                case MSG_UPDATE_BARCODE:
                    loginUser(strMsg);
                    break;
                case MSG_UPDATE_STATUS:
                    break;
                case MSG_ENABLE_TRIG:
                    break;
            }
        }
    };

    /**
     * Sent once the service has connected and been powered on. mHandler takes no action for this
     * message code.
     */
    private void enableTrig() {
        Message msg = new Message();
        msg.what = MSG_ENABLE_TRIG;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BARCODE, "");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public class BarcodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The payload is tried as UTF-8 first and as GBK only if decode returns null. An
            // IOException while reading drops the scan without turning the trigger off.
            if (intent.getAction().equals(ACTION_BARCODE_SERVICE_BROADCAST)) {
                byte[] bData = intent.getExtras().getByteArray(KEY_BARCODE);
                String strBarcode = null;

                try {
                    String charset = "UTF-8";
                    strBarcode = decode(bData, charset);
                    if (null == strBarcode) {
                        charset = "GBK";
                        strBarcode = decode(bData, charset);
                    }
                } catch (IOException e) {
                    return;
                }
                if (null != strBarcode)
                    updateBarcode(strBarcode);

                try {
                    // Turns the scan trigger off after each handled broadcast. A
                    // NullPointerException here means the service is not connected.
                    mBarcodeService.trigOff();
                } catch (RemoteException re) {
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the raw binder into the IBarcodeService proxy. The scanner is powered on
            // before enableTrig posts its message.
            mBarcodeService = IBarcodeService.Stub.asInterface(service);
            try {
                mBarcodeService.powerOn();
            } catch (RemoteException re) {
            }
            enableTrig();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes later calls throw NullPointerException, which the
            // receiver and onDestroy catch.
            mBarcodeService = null;
        }
    };

    private final BroadcastReceiver mReceiver = new BarcodeReceiver();



}
