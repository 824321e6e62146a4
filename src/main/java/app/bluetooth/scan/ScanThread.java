/*
 * Base for the scan loops: it gives each thread an id counting up from 1 and holds the adapter and
 * interval callback. The static scanWindow and scanPause times, in milliseconds, are shared by
 * every thread.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ScanThread extends Thread {

    public final static AtomicInteger threadCounter = new AtomicInteger(1);

    // Static threshold for scanning
    public static long scanWindow = 4000;
    // Static threshold for pausing
    public static long scanPause = 1000;

    public final int threadId;
    public IntervalCallback intervalCallback;
    public final BluetoothAdapter adapter;
    public final AtomicBoolean interruptRequested = new AtomicBoolean(false);

    public ScanThread(final BluetoothAdapter adapter) {
        this.adapter = adapter;
        this.threadId = threadCounter.getAndAdd(1);
    }

    @Override
    public final void interrupt() {
        // The flag is kept because catching InterruptedException clears the thread's own status;
        // isInterrupted checks both, so once interrupt is called the thread stays interrupted.
        interruptRequested.set(true);
        super.interrupt();
    }

    @Override
    public final boolean isInterrupted() {
        return super.isInterrupted() || interruptRequested.get();
    }

    public abstract void addTarget(ScanReceiver scanReceiver);

    public abstract boolean isRunning();

    public interface IntervalCallback {
    }
}
