/*
 * Checks a remote server for a newer version code of this app. If the server has one, it downloads
 * the APK into the public Downloads folder and installs it over the running app through a root
 * shell. doInBackground runs the whole flow on the AsyncTask worker thread: it compares the
 * installed versionCode with the number the server returns, streams the file to disk, then passes
 * the path to install. install runs the package manager only after isSignedLikeThisApp confirms
 * the archive matches this app's package name and signatures. setContext must be called before
 * execution, because the steps read the context.
 */
package com.quanozo.zarag;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateApp extends AsyncTask<String,Void,Void> {
    private Context context;
    /**
     * Built on first use and reused by later runs of the same instance.
     */
    private OkHttpClient client;
    public void setContext(Context context){
        this.context = context;
    }
    @Override
    protected Void doInBackground(String... arg0) {
        final String PATH = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + "/";
        try {
            // If su cannot be started, exec throws and the catch below abandons the update before
            // any network call.
            Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "ll" });
            process.waitFor();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            // For example, installed 5 and a server body of "7" starts an update, while "5" or "4"
            // only logs that none was found.
            int verCode = pInfo.versionCode;
            String apiUrl = "http://api.example/pocket/";
            if (client == null) {
                client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
            }
            File file = new File(PATH);
            file.mkdirs();
            Request request = new Request.Builder()
                    .url(apiUrl + "apk.version.code")
                    .build();
            Response response = client.newCall(request).execute();
            // The body must be a bare integer, since parseInt accepts no surrounding whitespace;
            // anything else throws NumberFormatException and is logged by the catch as an update
            // error.
            int serverVersionCode = Integer.parseInt(response.body().string());
            if(verCode < serverVersionCode) {
                android.util.Log.e("ZARAG", "Starting update process...");
                Request apkRequest = new Request.Builder()
                        .url(apiUrl + "quanozo.apk")
                        .build();
                client.newCall(apkRequest).execute().close();

                URL url = new URL(apiUrl + "quanozo.apk");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                File directory = new File(PATH);
                directory.mkdirs();
                File outputFile = new File(directory, "quanozo.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream outputStream = new FileOutputStream(outputFile);
                InputStream inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int bufferLength;
                // The finally closes both streams even when a read or write fails partway, and the
                // exception still reaches the outer catch.
                try {
                    // read returns -1 at end of stream, and each pass writes only the bufferLength
                    // bytes actually filled, so a short last chunk writes no stale buffer data.
                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bufferLength);
                    }
                } finally {
                    outputStream.close();
                    inputStream.close();
                }

                    // A false result covers a missing file, a package or signature mismatch, or a
                    // failed pm run.
                    boolean updated = install(PATH + "quanozo.apk");
                    if (updated) {
                        android.util.Log.e("ZARAG", "Aplicația a fost reinoită");

                    } else {
                        android.util.Log.e("ZARAG", "Aplicația nu fost reinoită");
                    }

            } else {
                android.util.Log.e("ZARAG", "No updates found!");
            }

        }catch( Exception e){
            android.util.Log.e("ZARAG", "Update: Update error! " + e.getMessage());
            e.printStackTrace();

        }
        return null;
    }
    /**
     * Returns true only when the file exists, passes the signature check, and the root pm install
     * both exits with 0 and prints no line containing "Failure".
     */
    private boolean install(String path)
    {
                boolean result = false;
                File file = new File(path);

                if (file.exists() && isSignedLikeThisApp(path)) {
                    try {
                        // -r replaces the installed app and keeps its data, and -d allows a lower
                        // version code.
                        Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "pm install -r -d " + path });
                        process.waitFor();
                        BufferedReader input = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        String line;
                        Boolean isErrorFound = false;
                        while ((line = input.readLine()) != null) {
                            // A "Failure" line marks the install as failed even when the exit code
                            // is 0.
                            if (line.contains("Failure")) {
                                Log.e("ZARAGE", line);
                                isErrorFound = true;
                            }

                        }
                        result = (process.exitValue() == 0) && !isErrorFound;
                    } catch (Exception e)
                    {
                        result = false;
                        e.printStackTrace();
                    }
                } else {
                    result = false;
                }
                return result;
            }

    /**
     * Rejects the archive unless it parses, declares this app's package name and carries
     * signatures; any exception also yields false.
     */
    private boolean isSignedLikeThisApp(String path) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                Log.e("ZARAGE", "Update package does not match the installed application");
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same length and pairwise equal signatures in the same order,
            // so an extra or reordered signer counts as a mismatch.
            if (!Arrays.equals(archive.signatures, installed.signatures)) {
                Log.e("ZARAGE", "Update package signature does not match the installed application");
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    }
