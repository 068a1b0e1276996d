/*
 * Runs the settings screen where the user picks a working mode (sale, inventory or barcode), a
 * company and a site, then saves those choices as preferences and opens the matching activity.
 * onCreate reads the saved preferences and the launch extras, may forward straight to
 * SaleActivity, and then calls ActivitySetting. ActivitySetting wires the widgets and their
 * listeners, requests the company list, requests the site list for the saved company, and checks a
 * radio button so that the mode listener lays out the screen. The HTTP callbacks fill two
 * position-to-id maps on the UI thread, and the save and inventory-number handlers later read
 * those maps. The workingMode field is set by the radio listener and read by the company listener,
 * so which sites load depends on the mode chosen first.
 */
package com.quanozo.zarag;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared by the company and site requests; built in onCreate with 10 second connect and write
     * timeouts and a 30 second read timeout. The inventory-number request goes through
     * NetworkPostRequest instead.
     */
    private OkHttpClient client;

    /**
     * The order of the children matters: saveConfig takes the checked child's index plus one as
     * the mode, so the first three children map to 1 (sale), 2 (inventory) and 3 (barcode).
     */
    private RadioGroup workingModeGroup;

    /* Sales */
    private Spinner companySpinner, sediiSpinner;

    /* Inventory */
    private TextView tipInventatiereText, subdeviziuneText, numarInventariereText;
    private Spinner tipInventariere, subdeviziune;
    private Button loadInventNumbers;
    private Spinner numarInvetariereSelect;
    private Button generateInventNumber, saveConfig;
    private EditText inventNumber;
    /**
     * Taken from gs in onCreate and replaced by the value updatePreferences returns each time the
     * settings are saved.
     */
    private JSONObject preferences;

    /**
     * Its state is stored as the string "1" or "0" under the key "eliberareMagazin".
     */
    private CheckBox eliberareMagazin;
    /**
     * Stays -1 when the launching intent has no extras; otherwise it is read from the
     * "accessSettings" int extra, and Bundle.getInt gives 0 when that key is absent. A value of 0
     * or less allows the automatic forward to sales, and 1 with mode 2 opens the screen in the
     * inventory layout.
     */
    private int accessSettings = -1;

    /**
     * Maps a company spinner position to the COMP_ID string from the server; written only by the
     * company list response, with keys overwritten by position.
     */
    final HashMap<Integer, String> companySpinnerMap = new HashMap<Integer, String>();
    /**
     * Maps a site spinner position to the site ID string; rewritten by position on each
     * updateSediiSelector response.
     */
    final HashMap<Integer, String> sediiSpinnerMap = new HashMap<Integer, String>();
    /**
     * Mode codes: -1 none saved, 1 sale, 2 inventory, 3 barcode. Loaded from preferences, then
     * changed by the radio group listener.
     */
    int workingMode = -1;
    int subdiviziune = 1;
    GlobalState gs;

    /**
     * onCreate overwrites this with R.string.api_url; the endpoints "companie", "sedii" and
     * "numarinv" are appended to it.
     */
    public String api_url = "http://api.shop.example/pocket/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Demo Setări");

        gs = ((GlobalState) getApplication());

        TextView consultantName = findViewById(R.id.consultantName);
        // Element 1 of the seller data array is shown as the consultant name.
        consultantName.setText(gs.getSellerData()[1]);

        // Every request URL is built after this point, so the string resource is the address that
        // is actually used.
        api_url = getString(R.string.api_url);

        workingModeGroup = findViewById(R.id.workModeGroup);
        companySpinner = findViewById(R.id.companySelector);
        sediiSpinner = findViewById(R.id.sediuSelector);

        eliberareMagazin = findViewById(R.id.eliberareMagazin);

        // The client must exist before ActivitySetting runs, because that method starts requests
        // with it straight away.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        preferences = gs.getPreferences();

        try {
            // The saved value is written as a string such as "1"; org.json's getInt converts
            // numeric strings, so "1" reads back as 1. A missing key throws JSONException and
            // leaves the initial -1.
            workingMode = preferences.getInt("workingMode");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // No workingMode is set
            workingMode = -1;
        }

        // Read the access flag passed by the launching intent
        Bundle b = getIntent().getExtras();

        if (b != null) {
            accessSettings = b.getInt("accessSettings");
        }

        // A saved sale mode opens SaleActivity at once unless the launcher passed accessSettings
        // greater than 0. This activity is not finished, so the rest of the setup still runs
        // underneath.
        if (workingMode == 1 && accessSettings <= 0) {
            Intent salesIntent = new Intent(MainActivity.this, SaleActivity.class);
            startActivity(salesIntent);
        } else if (workingMode == 2 && accessSettings <= 0) {
            Log.e("ZARAG", "ShopHD");
        }

        // The default "0" leaves the box unchecked when nothing has been saved.
        String eliberareMagazinVal = gs.getPreferencesString("eliberareMagazin", "0");
        eliberareMagazin.setChecked(eliberareMagazinVal.equals("1"));

        // Must run after the fields above are bound and the client is built, since it registers
        // listeners on those widgets and starts network calls.
        ActivitySetting();
    }

    /**
     * Binds the inventory widgets, sets their first visibility, registers every listener, starts
     * the company and site requests, and finally checks the saved mode's radio button so that its
     * listener applies the full layout.
     */
    public void ActivitySetting() {
        /** Inventory **/
        saveConfig = findViewById(R.id.saveConfig);

        tipInventatiereText = findViewById(R.id.tipInventatiereText);
        tipInventariere = findViewById(R.id.tipInventariere);

        subdeviziuneText = findViewById(R.id.subdeviziuneText);
        subdeviziune = findViewById(R.id.subdeviziune);

        numarInventariereText = findViewById(R.id.numarInventariereText);

        loadInventNumbers = findViewById(R.id.loadInventNumbers);

        numarInvetariereSelect = findViewById(R.id.numarInvetariereSelect);
        generateInventNumber = findViewById(R.id.generateInventNumber);

        inventNumber = findViewById(R.id.inventNumber);

        // Initial visibility and layout depending on the saved mode
        if (accessSettings == 1 && workingMode == 2) {
            eliberareMagazin.setVisibility(View.GONE);

            tipInventatiereText.setVisibility(View.VISIBLE);
            tipInventariere.setVisibility(View.VISIBLE);

            subdeviziuneText.setVisibility(View.VISIBLE);
            subdeviziune.setVisibility(View.VISIBLE);

            numarInventariereText.setVisibility(View.VISIBLE);
            loadInventNumbers.setVisibility(View.VISIBLE);
            numarInvetariereSelect.setVisibility(View.VISIBLE);
            generateInventNumber.setVisibility(View.VISIBLE);
            inventNumber.setVisibility(View.VISIBLE);

            // The save button is anchored below inventNumber; the top margin is 10 px when the
            // inventory fields are visible and 50 px when they are gone, and the radio listener
            // repeats the same two variants.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 10, 0, 0);
            lp.addRule(RelativeLayout.BELOW, R.id.inventNumber);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            saveConfig.setLayoutParams(lp);
        } else {
            eliberareMagazin.setVisibility(View.VISIBLE);

            tipInventatiereText.setVisibility(View.GONE);
            tipInventariere.setVisibility(View.GONE);

            subdeviziuneText.setVisibility(View.GONE);
            subdeviziune.setVisibility(View.GONE);

            numarInventariereText.setVisibility(View.GONE);
            loadInventNumbers.setVisibility(View.GONE);
            numarInvetariereSelect.setVisibility(View.GONE);
            generateInventNumber.setVisibility(View.GONE);
            inventNumber.setVisibility(View.GONE);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 50, 0, 0);
            lp.addRule(RelativeLayout.BELOW, R.id.inventNumber);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            saveConfig.setLayoutParams(lp);
        }

        loadInventNumbers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown before validation; each exit path cancels it: the failed check, the
                // network failure and the end of response handling.
                final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this, R.style.AppTheme_Dark_Dialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Asteptati, datele se incarca...");
                progressDialog.show();

                // These values are 1-based spinner positions, not server ids. A spinner with
                // nothing selected returns -1, which becomes 0 and fails the check below.
                int companyId = companySpinner.getSelectedItemPosition() + 1;
                int tipInventariereIndex = tipInventariere.getSelectedItemPosition() + 1;
                // Null when the site map has no entry for the selected position, for example -1
                // when the site list never loaded.
                String sediuId = sediiSpinnerMap.get(sediiSpinner.getSelectedItemPosition());
                int sdz = subdeviziune.getSelectedItemPosition() + 1;

                if (companyId > 0 && tipInventariereIndex > 0 && sediuId != null && sediuId.length() > 0 && sdz > 0) {
                    // Example: first company, "Partiala" (position 1) and "MAGAZIN" (position 1)
                    // post COMP=1, TI=2, SDZ=2 together with the site ID taken from the map.
                    String url = api_url + "numarinv";

                    NetworkPostRequest networkPost = new NetworkPostRequest();

                    FormBody.Builder formBuilder = new FormBody.Builder()
                            .add("COMP", "" + companyId)
                            .add("SEDIU", sediuId)
                            .add("TI", "" + tipInventariereIndex)
                            .add("SDZ", "" + sdz);

                    // OkHttp calls these callbacks off the main thread, so every widget change is
                    // posted through runOnUiThread.
                    networkPost.run(url, formBuilder.build(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, "Ceva nu a mers bine. Mai incercati!", Toast.LENGTH_SHORT).show();
                                    progressDialog.cancel();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx reply is closed and sent down the failure path, so the
                            // user sees the same toast and the dialog is cancelled.
                            if (!response.isSuccessful()) {
                                response.close();
                                onFailure(call, new IOException("Unexpected code " + response));
                                return;
                            }

                            // The body is read here on the background thread because string() does
                            // network I/O; only the finished text is passed to the UI thread.
                            final String responseData = response.body().string();

                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Expects an array of objects that each carry INV_NR. The
                                        // spinner's adapter is replaced wholesale, and a parse
                                        // error shows a toast while the dialog is still cancelled
                                        // after the catch.
                                        JSONArray numereInventariere = new JSONArray(responseData);

                                        String[] spinnerArray = new String[numereInventariere.length()];

                                        for (int i = 0; i < numereInventariere.length(); i++) {
                                            spinnerArray[i] = numereInventariere.getJSONObject(i).getString("INV_NR");
                                        }

                                        ArrayAdapter<String> adapter =
                                                new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, spinnerArray);
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        numarInvetariereSelect.setAdapter(adapter);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(MainActivity.this, "Ceva nu a mers bine. Mai incercati!", Toast.LENGTH_SHORT).show();
                                    }

                                    progressDialog.cancel();
                                }
                            });
                        }
                    });
                } else {
                    progressDialog.cancel();
                }

            }
        });

        numarInvetariereSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Copies the chosen number into the editable field; saveConfig reads that field,
                // not the spinner.
                inventNumber.setText(numarInvetariereSelect.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        generateInventNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same derivation as in the load handler, but unchecked: a missing site ID is
                // concatenated as the text "null".
                int companyId = companySpinner.getSelectedItemPosition() + 1;
                int tipInventariereIndex = tipInventariere.getSelectedItemPosition() + 1;
                String sediuId = sediiSpinnerMap.get(sediiSpinner.getSelectedItemPosition());
                int sdz = subdeviziune.getSelectedItemPosition() + 1;

                // Position 0 ("Totala") gives the prefix TINV_, any other gives PINV_. Example:
                // company 2, site ID "7", subdivision 1 gives TINV_ followed by today's yyyyMMdd
                // and then _2_7_1.
                if (tipInventariereIndex == 1) {
                    inventNumber.setText("TINV_" + DateFormat.format("yyyyMMdd", Calendar.getInstance().getTime()).toString() + "_" + companyId + "_" + sediuId + "_" + sdz);
                } else {
                    inventNumber.setText("PINV_" + DateFormat.format("yyyyMMdd", Calendar.getInstance().getTime()).toString() + "_" + companyId + "_" + sediuId + "_" + sdz);
                }
            }
        });

        // Sets workingMode and shows or hides the widgets for the chosen mode. It also fills the
        // inventory spinners the first time inventory is chosen, and the company listener reads
        // the mode it leaves behind.
        workingModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.workingModeSale) {

                    eliberareMagazin.setVisibility(View.VISIBLE);

                    tipInventatiereText.setVisibility(View.GONE);
                    tipInventariere.setVisibility(View.GONE);

                    subdeviziuneText.setVisibility(View.GONE);
                    subdeviziune.setVisibility(View.GONE);

                    numarInventariereText.setVisibility(View.GONE);
                    loadInventNumbers.setVisibility(View.GONE);
                    numarInvetariereSelect.setVisibility(View.GONE);
                    generateInventNumber.setVisibility(View.GONE);
                    inventNumber.setVisibility(View.GONE);

                    findViewById(R.id.selectCompanyText).setVisibility(View.VISIBLE);
                    findViewById(R.id.selectSediuText).setVisibility(View.VISIBLE);
                    findViewById(R.id.companySelector).setVisibility(View.VISIBLE);
                    findViewById(R.id.sediuSelector).setVisibility(View.VISIBLE);

                    // With mode 1 the company listener only reloads sites for positions 0 and 1.
                    workingMode = 1;

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 50, 0, 0);
                    lp.addRule(RelativeLayout.BELOW, R.id.inventNumber);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    saveConfig.setLayoutParams(lp);

                } else if (i == R.id.workingModeInvetarisation) {
                    workingMode = 2;

                    eliberareMagazin.setVisibility(View.GONE);

                    tipInventatiereText.setVisibility(View.VISIBLE);
                    tipInventariere.setVisibility(View.VISIBLE);

                    subdeviziuneText.setVisibility(View.VISIBLE);
                    subdeviziune.setVisibility(View.VISIBLE);

                    numarInventariereText.setVisibility(View.VISIBLE);
                    loadInventNumbers.setVisibility(View.VISIBLE);
                    numarInvetariereSelect.setVisibility(View.VISIBLE);
                    generateInventNumber.setVisibility(View.VISIBLE);
                    inventNumber.setVisibility(View.VISIBLE);

                    findViewById(R.id.selectCompanyText).setVisibility(View.VISIBLE);
                    findViewById(R.id.selectSediuText).setVisibility(View.VISIBLE);
                    findViewById(R.id.companySelector).setVisibility(View.VISIBLE);
                    findViewById(R.id.sediuSelector).setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 10, 0, 0);
                    lp.addRule(RelativeLayout.BELOW, R.id.inventNumber);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    saveConfig.setLayoutParams(lp);

                    // Preload settings
                    if (tipInventariere.getAdapter() == null || tipInventariere.getAdapter().getCount() == 0) {
                        // Set options for tipInventariereSpinner
                        String[] spinnerArray = {"Totala", "Partiala"};

                        ArrayAdapter<String> adapter =
                                new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, spinnerArray);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        tipInventariere.setAdapter(adapter);
                    }
                    // workingMode was just set to 2, so the saved selection is always restored
                    // here. The stored position is parsed with Integer.parseInt, which throws
                    // NumberFormatException on non-numeric text; the default "0" selects the first
                    // option.
                    if (workingMode == 2) {
                        int ss = Integer.parseInt(gs.getPreferencesString("tipInventariere", "0"));
                        tipInventariere.setSelection(ss);
                    }

                    if (subdeviziune.getAdapter() == null || subdeviziune.getAdapter().getCount() == 0) {
                        // Set options for subdeviziuneSpinner
                        String[] spinnerArray = {"DEPOZIT", "MAGAZIN", "SERVICE"};

                        ArrayAdapter<String> adapter =
                                new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, spinnerArray);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        subdeviziune.setAdapter(adapter);
                        // Starts disabled; only the site listener enables it, and only for the
                        // site named "PETRICANI".
                        subdeviziune.setEnabled(false);
                    }
                    if (workingMode == 2) {
                        int ss = Integer.parseInt(gs.getPreferencesString("subdeviziune", "0"));
                        subdeviziune.setSelection(ss);
                    }


                } else if (i == R.id.workingModeBarcode) {
                    // Barcode mode hides company and site as well, but saveConfig still reads both
                    // spinners and stores their current values.
                    workingMode = 3;

                    eliberareMagazin.setVisibility(View.GONE);

                    tipInventatiereText.setVisibility(View.GONE);
                    tipInventariere.setVisibility(View.GONE);

                    subdeviziuneText.setVisibility(View.GONE);
                    subdeviziune.setVisibility(View.GONE);

                    numarInventariereText.setVisibility(View.GONE);
                    loadInventNumbers.setVisibility(View.GONE);
                    numarInvetariereSelect.setVisibility(View.GONE);
                    generateInventNumber.setVisibility(View.GONE);
                    inventNumber.setVisibility(View.GONE);

                    findViewById(R.id.selectCompanyText).setVisibility(View.GONE);
                    findViewById(R.id.selectSediuText).setVisibility(View.GONE);
                    findViewById(R.id.companySelector).setVisibility(View.GONE);
                    findViewById(R.id.sediuSelector).setVisibility(View.GONE);
                }
            }
        });

        // Sends the 1-based position as the company value, not the COMP_ID from companySpinnerMap.
        // Example: position 2 reloads sites with "3" outside sale mode, while in sale mode it
        // leaves the site list unchanged.
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (workingMode == 1) {
                    if (position == 0) {
                        updateSediiSelector("1");
                    } else if (position == 1) {
                        updateSediiSelector("2");
                    }
                } else {
                    updateSediiSelector("" + (position + 1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        sediiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Only this site lets the user pick a subdivision; any other site forces position
                // 0 ("DEPOZIT") and locks the spinner.
                if (parent.getItemAtPosition(i).toString().equals("PETRICANI")) {
                    subdeviziune.setEnabled(true);
                } else {
                    subdeviziune.setSelection(0);
                    subdeviziune.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        saveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no button is checked, findViewById(-1) yields null and indexOfChild returns
                // -1, so index becomes 0 and no mode branch below runs.
                int index = workingModeGroup.indexOfChild(findViewById(workingModeGroup.getCheckedRadioButtonId())) + 1;

                JSONObject newSettings = new JSONObject();

                try {
                    // Stored as a string; onCreate reads it back through getInt's string
                    // conversion.
                    newSettings.put("workingMode", "" + index);

                    // Here the server COMP_ID is saved, not the position; a missing map entry is
                    // saved as the text "null".
                    String id = companySpinnerMap.get(companySpinner.getSelectedItemPosition());
                    newSettings.put("companyId", "" + id);
                    newSettings.put("companieName", companySpinner.getSelectedItem().toString());

                    String sediuId = sediiSpinnerMap.get(sediiSpinner.getSelectedItemPosition());
                    newSettings.put("sediuId", "" + sediuId);

                    String sediuName = sediiSpinner.getSelectedItem().toString();
                    newSettings.put("sediuName", "" + sediuName);

                    newSettings.put("eliberareMagazin", eliberareMagazin.isChecked() ? "1" : "0");

                    if (index == 1) {
                        preferences = gs.updatePreferences(newSettings);
                        final Intent salesIntent = new Intent(MainActivity.this, SaleActivity.class);
                        MainActivity.this.startActivity(salesIntent);
                    } else if (index == 2) {
                        // Inventory mode needs a non-empty number; otherwise it shows a toast and
                        // returns before anything is saved.
                        if (inventNumber.getText().toString().length() > 0) {
                            // Positions are stored as ints and later read back as strings and
                            // parsed in the radio listener.
                            newSettings.put("tipInventariere", tipInventariere.getSelectedItemPosition());

                            newSettings.put("subdeviziune", subdeviziune.getSelectedItemPosition());

                            String invnr = inventNumber.getText().toString();
                            newSettings.put("inventNumber", invnr);

                            preferences = gs.updatePreferences(newSettings);
                            final Intent inventariereIntent = new Intent(MainActivity.this, InventoryActivity.class);
                            MainActivity.this.startActivity(inventariereIntent);
                        } else {
                            Toast.makeText(MainActivity.this, "Eroare! Introduceti sau selectati numarul inventarierei", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (index == 3) {
                        newSettings.put("workingMode", "" + index);
                        preferences = gs.updatePreferences(newSettings);
                        final Intent intent = new Intent(MainActivity.this, BarcodeActivity.class);
                        MainActivity.this.startActivity(intent);
                    }

                    // Also reached when index is 0, so the settings are saved even when no
                    // activity was started.
                    preferences = gs.updatePreferences(newSettings);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Plain GET of the company list, started on every ActivitySetting call.
        String url = api_url + "companie";

        Request request = new Request.Builder()
                .url(url)
                .build();

        // Without the company list the app cannot continue, so a connection failure closes every
        // activity in the task with finishAffinity.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, "Eroare la conectare la server! Verificati conectiunea la Wifi", Toast.LENGTH_LONG).show();
                        finishAffinity();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is parsed whatever the status code is; text that is not a JSON array
                // only logs the exception and leaves the spinner empty.
                final String responseData = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray companii = new JSONArray(responseData);
                            String[] spinnerArray = new String[companii.length()];

                            for (int i = 0; i < companii.length(); i++) {
                                JSONObject obj = companii.getJSONObject(i);

                                // Each spinner position gets the server id in the map and the
                                // display name COMP_DEN in the list, so the map and the list stay
                                // aligned by index.
                                companySpinnerMap.put(i, obj.getString("COMP_ID"));
                                spinnerArray[i] = obj.getString("COMP_DEN");
                            }

                            ArrayAdapter<String> adapter =
                                    new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, spinnerArray);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            companySpinner.setAdapter(adapter);

                            String companieName = gs.getPreferencesString("companieName", "ATG");
                            // The saved company is found by its display name, with "ATG" as the
                            // default; getPosition returns -1 when the name is not in the list.
                            companySpinner.setSelection(adapter.getPosition(companieName));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        String companyIdSaved = gs.getPreferencesString("companyId", "1");
        // The saved companyId is a COMP_ID from the map, default "1", while the company listener
        // passes positions; the first site list is loaded with the id.
        updateSediiSelector(companyIdSaved);

        // Checking the button runs the radio listener, which applies the layout and, for mode 2,
        // fills and restores the inventory spinners.
        if (workingMode == 2) {
            workingModeGroup.check(R.id.workingModeInvetarisation);
        } else if (workingMode == 3) {
            workingModeGroup.check(R.id.workingModeBarcode);
        } else {
            workingModeGroup.check(R.id.workingModeSale);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts a multipart form with COMP to the "sedii" endpoint and rebuilds the site spinner from
     * the reply. The cache parameter is the current time in milliseconds, so each request URL is
     * different.
     */
    public void updateSediiSelector(String companyId) {
        Date dateNow = new Date();
        long timestamp = dateNow.getTime();

        String urlSedii = api_url + "sedii?cache=" + timestamp;

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("COMP", companyId)
                .build();

        Request request = new Request.Builder()
                .url(urlSedii)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure is only logged; the site spinner and map keep whatever they held before.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseData = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray sedii = new JSONArray(responseData);
                            // Names are gathered in a JSONArray and then copied into a String
                            // array, because ArrayAdapter needs an array or a list.
                            JSONArray spinnerArray = new JSONArray();

                            for (int i = 0; i < sedii.length(); i++) {
                                JSONObject obj = sedii.getJSONObject(i);
                                String sediuName = obj.getString("SALES_TERRYTORY_NAME");
                                // The site ID is stored under the same index as its name, so a
                                // spinner position looks up its ID directly.
                                sediiSpinnerMap.put(i, obj.getString("ID"));
                                spinnerArray.put(sediuName);
                            }

                            String spinnerStrings[] = new String[spinnerArray.length()];

                            for (int i = 0; i < spinnerArray.length(); i++) {
                                String str = spinnerArray.getString(i);
                                spinnerStrings[i] = str;
                            }

                            ArrayAdapter<String> adapter =
                                    new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, spinnerStrings);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            sediiSpinner.setAdapter(adapter);

                            String sediuName = gs.getPreferencesString("sediuName", "ATG");
                            // Restores the saved site by name, defaulting to "ATG"; a name missing
                            // from the new list yields position -1 from getPosition.
                            sediiSpinner.setSelection(adapter.getPosition(sediuName));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
