/*
 * Waits, as one step of a Bluetooth task, for the device's GATT disconnection. It registers a
 * disconnect listener that releases a semaphore, then, unless the device already reports
 * DISCONNECTED, blocks up to timeoutMillis for that release.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import android.bluetooth.BluetoothGatt;

import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Completes once the device is disconnected, at once when it already is; TIMED_OUT when it is
 * still connected after timeoutMillis.
 */
public class ActionWaitForDisconnect extends BluetoothAction {

    public final long timeoutMillis;

    public ActionWaitForDisconnect(ScannedDevice device, float actionWeight, long timeoutMillis) {
        super(device, actionWeight);
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public BluetoothActionResult bluetoothCall() throws Exception {
        final Semaphore semaphore = new Semaphore(0);
        // Registered before the state check, so a disconnection that lands between the check and
        // the wait still releases the semaphore and is not missed.
        device.setOnGattDisconnectedListener(new ScannedDevice.OnGattDisconnectedListener() {
            @Override
            public void onDisconnected(BluetoothGatt gatt) {
                semaphore.release();
            }
        });
        if (device.getConnectionState() != ScannedDevice.BLEConnectionState.DISCONNECTED
                && !semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
            return BluetoothActionResult.TIMED_OUT;
        }
        reportProgress(100F);
        return BluetoothActionResult.COMPLETED;
    }
}
