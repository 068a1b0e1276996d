// The device's barcode scanner service, as the screens bind and call it.
package com.falconroid.core.service.barcode;

interface IBarcodeService {
    void powerOn();
    void powerOff();
    void trigOff();
}
