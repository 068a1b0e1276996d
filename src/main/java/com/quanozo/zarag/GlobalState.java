/*
 * Holds app-wide state for the screens. The logged-in seller's id and name are kept in memory. A
 * settings JSONObject is loaded from config.json in the app's files directory when the application
 * is created. onCreate points JsonConfigReadWrite's static file at that path before reading, so
 * every later read or write through that class uses the same file. updatePreferences merges new
 * keys into the in-memory copy and rewrites the whole file, while the getters read the in-memory
 * copy; the class also offers the device's wlan0 MAC and a keyboard-hiding helper.
 */
package com.quanozo.zarag;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalState extends Application {

    private int sellerId;
    private String sellerName = "";
    private JSONObject preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the read below, since JsonConfigReadWrite uses this static field;
        // preferences stays null when the file is missing or cannot be parsed.
        JsonConfigReadWrite.file = new File(getFilesDir(), "config.json");
        preferences = new JsonConfigReadWrite().read();
    }

    public void setSellerData(int id, String name) {
        sellerId = id;
        sellerName = name;
    }

    /**
     * Returns id and name as strings, e.g. id 1001 gives "1001" first; until setSellerData is
     * called the id is 0 and the name empty.
     */
    public String[] getSellerData() {
        return new String[]{"" + sellerId, sellerName};
    }

    public int getSellerId() {
        return sellerId;
    }

    public JSONObject getPreferences() {
        return preferences;
    }

    public String getPreferencesString(String key, String defaultValue) {
        // Falls back to the default when no settings were loaded or the key is absent. optString
        // turns a value stored as a number, such as 0, into "0", so callers can parseInt values
        // saved as JSON numbers.
        return preferences != null && preferences.has(key) ? preferences.optString(key) : defaultValue;
    }

    // Merges the new settings into the saved ones and writes them to the settings file
    public JSONObject updatePreferences(JSONObject newSettings) {
        // When settings exist, the merge writes into that same object in place, and a key in
        // newSettings overwrites the saved value. A JSONException stops the loop, but the keys
        // already put are still written to the file.
        JSONObject merged = preferences == null ? new JSONObject() : preferences;
        try {
            Iterator<String> keys = newSettings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, newSettings.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences = merged;
        new JsonConfigReadWrite().write(preferences);
        return preferences;
    }

    public void savePrinterMacAddress(String mac) {
        try {
            updatePreferences(new JSONObject().put("printerMac", mac));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPrinterMacAddress() {
        return getPreferencesString("printerMac", "");
    }

    // Wi-Fi MAC of this device; Android hides it from WifiInfo since 6.0
    public String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (ni.getName().equalsIgnoreCase("wlan0") && mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two uppercase hex digits and a colon; the substring
                        // drops the final colon, so six bytes give 17 characters.
                        sb.append(String.format("%02X:", b));
                    }
                    return sb.substring(0, sb.length() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned when no interface named wlan0 reports a hardware address, or when listing the
        // interfaces throws.
        return "02:00:00:00:00:00";
    }

    public static void closeKeyboard(Activity activity, View view) {
        // A null view means there is no field whose window token could be used, so nothing is
        // hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
