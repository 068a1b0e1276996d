// Stand-in for the device's barcode scanner service (com.falconroid.core.service.barcode).
// It implements the service's AIDL interface, and scan() does what the scanner does when it
// reads a code: it broadcasts the code's bytes to the screens.
package com.falconroid.core.service.barcode;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;

public class BarcodeService2D extends Service {

    private final IBarcodeService.Stub binder = new IBarcodeService.Stub() {
        @Override
        public void powerOn() {
        }

        @Override
        public void powerOff() {
        }

        @Override
        public void trigOff() {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void scan(String code) {
        sendBroadcast(new Intent("action_barcode_broadcast").putExtra("key_barcode", code.getBytes(StandardCharsets.UTF_8)));
    }
}
