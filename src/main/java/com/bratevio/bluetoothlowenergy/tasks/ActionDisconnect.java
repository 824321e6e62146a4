/*
 * Disconnects a device and waits up to a timeout, 4000 ms by default, for the device's disconnect
 * callback. A listener releases a semaphore that the calling thread waits on. The outcome is
 * stored in result as COMPLETED, TIMED_OUT or FAILED, while bluetoothCall returns COMPLETED on
 * every path.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import android.bluetooth.BluetoothGatt;

import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ActionDisconnect extends BluetoothAction {

    private BluetoothActionResult result = BluetoothActionResult.FAILED;

    public final static TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    public final long timeoutMillis;

    /**
     * The boxed Long is unboxed on assignment, so passing null throws NullPointerException.
     */
    public ActionDisconnect(ScannedDevice device, Long timeoutMillis){
        super(device, 100f - 60f);
        this.timeoutMillis = timeoutMillis;
    }

    public ActionDisconnect(ScannedDevice device){
        super(device, 100f - 60f);
        this.timeoutMillis = 4000L;
    }

    @Override
    public BluetoothActionResult bluetoothCall() throws Exception {

        final Semaphore semaphore = new Semaphore(0);

        // Registered before disconnect() so that an immediate callback still releases the
        // semaphore.
        device.setOnGattDisconnectedListener(new ScannedDevice.OnGattDisconnectedListener() {
            @Override
            public void onDisconnected(BluetoothGatt bluetoothGatt) {
                semaphore.release();
            }
        });

        device.disconnect();
        reportProgress(10F);

        try {
            boolean completed = semaphore.tryAcquire(timeoutMillis, timeUnit);
            if(completed) {
                reportProgress(100F);
                result = BluetoothActionResult.COMPLETED;
            }
            else
                result = BluetoothActionResult.TIMED_OUT;

        } catch (InterruptedException e) {
            e.printStackTrace();
            result = BluetoothActionResult.FAILED;
        }

        return BluetoothActionResult.COMPLETED;
    }
}
