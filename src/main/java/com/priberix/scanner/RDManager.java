/*
 * Keeps one process-wide connection to the remote scanner service and forwards scan, power and
 * setting commands to it. bindScannerService stores the callback and starts an asynchronous bind,
 * and when the system later calls onServiceConnected the binder is wrapped and the callback is
 * registered through init. Every command checks iScanAIDL first, so calls made before connection
 * or after disconnection do nothing, and remote failures are swallowed. unbindScannerService drops
 * the binding and the singleton.
 */
package com.priberix.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.cyvavel.barcodeadmin.IScanAIDL;
import com.cyvavel.barcodeadmin.IScanCallBack;
import com.cyvavel.barcodeadmin.entity.IScanSetting;

public class RDManager {

    private static RDManager rdManager;
    private IScanAIDL iScanAIDL;
    private boolean isBound = false;
    private IScanCallBack iCallBack;

    private RDManager() {}

    /**
     * Lazily creates the shared instance; the second null check inside the lock stops two threads
     * that both saw null from each creating a manager.
     */
    public static RDManager getInstance() {
        if (rdManager == null) {
            synchronized (RDManager.class) {
                if (rdManager == null) {
                    rdManager = new RDManager();
                }
            }
        }
        return rdManager;
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Runs on the main thread after binding succeeds and again after each reconnect, so
            // the stored callback is registered anew every time.
            iScanAIDL = IScanAIDL.Stub.asInterface(iBinder);
            init(iCallBack);
            isBound = true;
            Log.i("RDManager", "Scanner Service Connected!");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("RDManager", "Scanner Service Disconnected!");
            // Called when the service process dies. Calls made after this are skipped until it
            // reconnects; the binding itself stays until unbindScannerService.
            iScanAIDL = null;
        }
    };

    /**
     * 绑定 扫描服务
     *
     * @param context
     */
    public boolean bindScannerService(Context context, IScanCallBack iCallBack) {
        // Stored before binding because registration happens later in onServiceConnected, not
        // here.
        this.iCallBack = iCallBack;
        Intent intent = new Intent();
        intent.setPackage("com.cyvavel.barcodeadmin");
        intent.setAction("com.cyvavel.barcodeadmin.IScanInterface");
        // True only means the bind request was accepted; iScanAIDL stays null until
        // onServiceConnected runs, so commands issued right after this returns are skipped.
        isBound = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        return isBound;
    }

    /**
     * 解绑 扫描服务
     *
     * @param context
     */
    public void unbindScannerService(Context context) {
        Log.e("RDManager", "isBound" + isBound);
        if (context == null){
            Log.e("RDManager", "context is null");
            return;
        }
        if (conn == null){
            Log.e("RDManager","conn is null");
            return;
        }
        // Unbinds while bound, connected or not. Dropping the singleton means the next getInstance returns
        // a fresh manager.
        if (isBound) {
            Log.e("RDManager", "Scanner Service Disconnected!");
            context.unbindService(conn);
            iScanAIDL = null;
            // A caller still holding this instance keeps a manager whose commands are all skipped,
            // so callers must fetch it again through getInstance.
            rdManager = null;
            isBound = false;
        }
    }

    /**
     * Also invoked from onServiceConnected; a direct call passes a callback straight to the
     * service, while the one stored by bindScannerService is what gets sent on each reconnect.
     */
    public void init(IScanCallBack iCallBack) {
        try {
            if (iScanAIDL != null) {
                iScanAIDL.init(iCallBack);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void powerOn() {
        if (iScanAIDL != null) {
            try {
                iScanAIDL.openPower();
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Unlike the other commands, logs when no connection is present; a RemoteException is still
     * ignored.
     */
    public void doScan() {
        if (iScanAIDL != null) {
            try {
                iScanAIDL.scan();
            } catch (RemoteException e) {
            }
        } else {
            Log.d("RDManager", "iScanAIDL is null");
        }
    }

    public void cancelScan() {
        if (iScanAIDL != null) {
            try {
                iScanAIDL.stop();
            } catch (RemoteException e) {
            }
        }
    }


    public void powerOff() {
        if (iScanAIDL != null) {
            try {
                iScanAIDL.closePower();
            } catch (RemoteException e) {
            }
        }
    }


    /**
     * The settings travel through IScanSetting.writeToParcel, so the service receives them in that
     * field order.
     */
    public void setting(IScanSetting settingEnty) {
        if (iScanAIDL != null) {
            try {
                iScanAIDL.setBarcodeSetting(settingEnty);
            } catch (RemoteException e) {
            }
        }
    }


    /**
     * Falls back to None when not connected, when the remote call fails, or when the code is
     * unlisted: 201 gives SE4710, while 300 matches no case and leaves None.
     */
    public String getEngineModel() {
        String modelName = "None";
        if (iScanAIDL != null) {
            try {
                int model = iScanAIDL.getScannerModel();
                switch (model) {
                    case 100:  //"None";
                        modelName = "None";
                        break;
                    case 101:   //"SE955";
                        modelName = "SE955";
                        break;
                    case 102:  //"SE965";
                        modelName = "SE965";
                        break;
                    case 103:  //"SE966";
                        modelName = "SE966";
                        break;
                    case 200:   //"SE4500";
                        modelName = "SE4500";
                        break;
                    case 201:   //"SE4710";
                        modelName = "SE4710";
                        break;
                    case 202:   //"SE4750";
                        modelName = "SE4750";
                        break;
                }
            } catch (RemoteException e) {
            }
        }
        return modelName;
    }

}
