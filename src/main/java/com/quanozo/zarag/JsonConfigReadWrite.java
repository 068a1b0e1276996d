/*
 * Reads and writes the whole settings file as one UTF-8 JSON object through the static file field
 * that GlobalState sets. A missing, unreadable or malformed file reads as null, and write replaces
 * the previous contents.
 */
package com.quanozo.zarag;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

// Reads and writes the JSON settings file that GlobalState keeps
public class JsonConfigReadWrite {

    static File file;

    public JSONObject read() {
        try {
            return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void write(JSONObject settings) {
        try {
            Files.write(file.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
