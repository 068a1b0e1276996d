/*
 * Sets up what the app expects from the device under Robolectric. It starts StandInServer and
 * routes HTTP to it. It starts the barcode scanner service and makes bindService for its intent
 * return a binder to it. It also registers a named, bonded Bluetooth printer on an enabled adapter
 * and posts a sticky battery broadcast. Tests build one in setUp before any activity and stop its
 * server in tearDown, and waitFor bridges the app's background network callbacks and the idle main
 * looper.
 */
package com.quanozo.zarag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.falconroid.core.service.barcode.BarcodeService2D;
import com.quanozo.zarag.stubs.StandInServer;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Plays the device's part under Robolectric: the server stand-in, the scanner, the printer, the battery. */
public class Device {

    public final StandInServer server;
    public final BarcodeService2D scanner;
    public final BluetoothDevice printer;

    public Device() throws Exception {
        server = StandInServer.start();
        server.useAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        // setupService takes the service through onCreate, so onBind can hand out its binder.
        scanner = Robolectric.setupService(BarcodeService2D.class);
        Intent bc = new Intent("com.falconroid.core.service.barcode.BarcodeService2D").setPackage("com.falconroid.core.service.barcode");
        IBinder service = scanner.onBind(bc);
        // The service runs in its own package: the screens get a proxy of it, not the stub itself
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        // Any bindService with this intent now connects to the forwarding binder under the
        // service's own component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bc,
                new ComponentName("com.falconroid.core.service.barcode", BarcodeService2D.class.getName()), remote);
        printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("PBTPR_01");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // Sticky, so a receiver registered later still gets level 80 of scale 100 at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Runs the main looper until the condition holds (the app's calls answer on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the 10 s limit named in the error.
        for (int i = 0; i < 500; i++) {
            // Idling runs the work that network threads posted to the main thread with
            // runOnUiThread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
