package com.bratevio.bluetoothlowenergy.tasks;

import com.bratevio.bluetoothlowenergy.ScannedDevice;

/**
 * Waits the given time, for example while the device restarts; BluetoothTask lets it run while
 * the device is disconnected.
 */
public class ActionDelay extends BluetoothAction {

    public final long millis;

    public ActionDelay(ScannedDevice device, float actionWeight, long millis) {
        super(device, actionWeight);
        this.millis = millis;
    }

    @Override
    public BluetoothActionResult bluetoothCall() throws Exception {
        Thread.sleep(millis);
        reportProgress(100F);
        return BluetoothActionResult.COMPLETED;
    }
}
