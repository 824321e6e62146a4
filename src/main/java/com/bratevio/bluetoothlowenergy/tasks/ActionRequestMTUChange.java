/*
 * Asks the device for a new MTU and waits up to 8000 ms for the device's MTU-changed callback. The
 * constructor accepts only values from 23 to 512 and throws IllegalArgumentException otherwise.
 * The callback stores the reported size in mtu and releases the semaphore that bluetoothCall waits
 * on. When the request was sent, result becomes COMPLETED, TIMED_OUT or FAILED; when
 * sendMTURequest reports it was not sent, COMPLETED is returned.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ActionRequestMTUChange extends BluetoothAction {

    public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    public final int requestedMtu;
    public final long timeoutMillis;
    public BluetoothActionResult result;
    public long startTimeMillis = 0;
    /**
     * The size reported by the callback, kept apart from requestedMtu because the two can differ.
     */
    public int mtu;

    public ActionRequestMTUChange(ScannedDevice device, int mtu){
        super(device, 100f - 60f);
        result = BluetoothActionResult.FAILED;

        if(mtu > 512)
            throw new IllegalArgumentException("MAX MTU is" + 512);
        if(mtu < 23)
            throw new IllegalArgumentException("MIN MTU is" + 23);

        requestedMtu = mtu;
        timeoutMillis = 8000L;
    }

    @Override
    public BluetoothActionResult bluetoothCall() throws Exception {

        final Semaphore syncSemaphore = new Semaphore(0);
        result = BluetoothActionResult.FAILED;

        // Set before sending, so a quick callback still releases the semaphore.
        device.setOnMTUChangedListener(new ScannedDevice.OnMTUChangedListener() {
            @Override
            public void onMTUChanged(int newMtu) {
                mtu = newMtu;
                syncSemaphore.release();
            }
        });


        // Recorded just before the request is sent.
        startTimeMillis = System.currentTimeMillis();
        boolean mtuRequestSent = device.sendMTURequest(requestedMtu);

        if(mtuRequestSent) {
            try {
                boolean mtuChanged = syncSemaphore.tryAcquire(timeoutMillis, timeUnit);
                if (mtuChanged) {

                    result = BluetoothActionResult.COMPLETED;
                    reportProgress(100f);
                } else
                    result = BluetoothActionResult.TIMED_OUT;

            } catch (InterruptedException e) {
                e.printStackTrace();
                result = BluetoothActionResult.FAILED;
            }

            return result;
        }

        return BluetoothActionResult.COMPLETED;
    }

}
