/*
 * Connects to a device and blocks the calling thread until the device reports the connection,
 * reports a disconnect, or the timeout passes. bluetoothCall registers connect and disconnect
 * listeners that set the shared result field and release a semaphore, starts the connection, then
 * waits on that semaphore. A disconnect leads to up to three further attempts, each made through a
 * recursive call. A timeout disconnects the device and ends with TIMED_OUT without retrying. The
 * constructors differ only in which of timeout, autoConnect and connection interval they override
 * from the defaults of 4000 ms, false and HIGH.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ActionConnectToDevice extends BluetoothAction {


    public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    public final Context context;
    public final long timeoutMillis;
    public final boolean autoConnect;
    public ScannedDevice.CONNECTION_INTERVAL connectionInterval = ScannedDevice.CONNECTION_INTERVAL.HIGH;
    /**
     * Written by the listener callbacks during each attempt, so after retries it holds the last
     * attempt's outcome.
     */
    public BluetoothActionResult result = BluetoothActionResult.FAILED;
    /**
     * Counts retries across the recursive calls and is never reset, so a reused instance gets
     * fewer retries.
     */
    public int retryCount = 0;
    /**
     * Passed unchanged to connectInternal; it stays null unless setRequiredCharacteristics has
     * been called.
     */
    public HashMap<UUID, List<UUID>> characteristics;

    public ActionConnectToDevice(Context context, ScannedDevice device){
        super(device, 100f - 80f);
        this.context = context;
        timeoutMillis = 4000L;
        autoConnect = false;
    }

    public ActionConnectToDevice(Context context, ScannedDevice device, boolean autoConnect){
        super(device, 100f - 80f);
        this.context = context;
        timeoutMillis = 4000L;
        this.autoConnect = autoConnect;
    }

    public ActionConnectToDevice(Context context, ScannedDevice device, long timeout){
        super(device, 100f - 80f);
        this.context = context;
        timeoutMillis = timeout;
        autoConnect = false;
    }

    public ActionConnectToDevice(Context context, ScannedDevice device, long timeout, ScannedDevice.CONNECTION_INTERVAL connectionInterval){
        super(device, 100f - 80f);
        this.context = context;
        timeoutMillis = timeout;
        autoConnect = false;
        this.connectionInterval = connectionInterval;
    }


    public ActionConnectToDevice(Context context, ScannedDevice device, long timeout, boolean autoConnect){
        super(device, 100f - 80f);
        this.context = context;
        timeoutMillis = timeout;
        this.autoConnect = autoConnect;
    }

    public ActionConnectToDevice(Context context, ScannedDevice device, long timeout, boolean autoConnect, ScannedDevice.CONNECTION_INTERVAL connectionInterval){
        super(device, 100f - 80f);
        this.context = context;
        timeoutMillis = timeout;
        this.autoConnect = autoConnect;
        this.connectionInterval = connectionInterval;
    }


    public void setRequiredCharacteristics(HashMap<UUID, List<UUID>> characteristics){
        this.characteristics = characteristics;

        for(UUID serviceId : this.characteristics.keySet()){
            serviceId.toString();
            for(UUID characteristicId : this.characteristics.get(serviceId)){
                "\t".concat(characteristicId.toString());
            }
        }
    }

    @Override
    public final BluetoothActionResult bluetoothCall() throws Exception {

        // Starts with no permits, so the wait below lasts until a listener releases one or the
        // timeout passes.
        final Semaphore semaphore = new Semaphore(0);

        // Both listeners are set before connectInternal, so a callback that arrives right after
        // the call is not missed.
        device.setOnConnectionListener(new ScannedDevice.OnConnectedListener() {
            @Override
            public void onConnected(BluetoothGatt bluetoothGatt) {
                result = BluetoothActionResult.COMPLETED;
                semaphore.release();
            }
        });

        device.setOnGattDisconnectedListener(new ScannedDevice.OnGattDisconnectedListener() {
            @Override
            public void onDisconnected(BluetoothGatt bluetoothGatt) {
                result = BluetoothActionResult.FAILED;
                semaphore.release();

            }
        });

        device.connectInternal(context, autoConnect, connectionInterval, characteristics);
        reportProgress(10F);

        try {
            // Returns false when the timeout, 4000 ms by default, passes with no callback.
            boolean completed = semaphore.tryAcquire(timeoutMillis, timeUnit);
            if(completed) {
                reportProgress(100F);
            }
            else{
                // After a timeout the pending connection is dropped before reporting TIMED_OUT;
                // this outcome is not retried, because only FAILED triggers a retry.
                device.disconnect();
                result = BluetoothActionResult.TIMED_OUT;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait is a cancel: the action ends at once, without retrying.
            return result = BluetoothActionResult.FAILED;
        }

        // Worked case: four disconnects in a row run with retryCount 0, 1, 2 and 3. The fourth
        // attempt sees retryCount at 3, turns FAILED into TIMED_OUT, and that value is returned up
        // through every outer call.
        if(result == BluetoothActionResult.FAILED && retryCount < 3) {
            retryCount++;
            BluetoothActionResult retryResult = bluetoothCall();
            // Each nested attempt is followed by afterBluetoothCall before its result is passed
            // up.
            afterBluetoothCall();
            return retryResult;
        }
        else if(result == BluetoothActionResult.FAILED) {
            result = BluetoothActionResult.TIMED_OUT;
        }

        return result;
    }
}
