/*
 * Owns one scan thread at a time and the receivers it serves, picking a LollipopScanThread on API
 * 21 and up or a LegacyScanThread below. startScan builds and starts a thread unless one is live,
 * stopScan interrupts it and waits for it, and replaceListener swaps the receiver while it runs.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Build;

import java.util.ArrayList;

public class BluetoothScanManager {

    public final ArrayList<ScanReceiver> listeners = new ArrayList<>();
    public final BluetoothManager bluetoothManager;
    public ScanThread scanThread = null;
    public ScanThread.IntervalCallback intervalCallback = null;

    public static BluetoothScanManager instance;

    /**
     * Only the first call's arguments are used; later calls return the stored instance whatever
     * they pass.
     */
    public static synchronized BluetoothScanManager getInstance(
            final BluetoothManager bluetoothManager, final ScanReceiver scanReceiver) {
        if (instance == null) {
            instance = new BluetoothScanManager(bluetoothManager, scanReceiver);
        }
        return instance;
    }

    public BluetoothScanManager(final BluetoothManager bluetoothManager,
                                final ScanReceiver listener) {
        this.bluetoothManager = bluetoothManager;
        listeners.add(listener);
    }

    /**
     * join blocks until run has stopped the scan and cleared the devices; the thread stays in
     * scanThread, and because it reports itself interrupted, the next startScan creates a new one.
     */
    public synchronized void stopScan() {
        if (scanThread != null) {
            scanThread.interrupt();
            try {
                scanThread.join();
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The running thread keeps only the last receiver it was given, so the new one takes over when
     * the next scan window starts.
     */
    public void replaceListener(final ScanReceiver newListener) {
        synchronized (listeners) {
            listeners.clear();
            listeners.add(newListener);
        }
        scanThread.addTarget(newListener);
    }

    public synchronized void startScan() {
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (scanThread != null && scanThread.isRunning() && !scanThread.isInterrupted()) {
            new StringBuilder().append("BluetoothScan[").append(scanThread.threadId).append("]").toString();
        } else {
            synchronized (listeners) {
                // Only the last listener is passed here, and it must be a BaseScanCallback or the
                // cast throws ClassCastException; the legacy path casts each listener to
                // BaseLeScanCallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scanThread = new LollipopScanThread(bluetoothAdapter,
                            (BaseScanCallback) listeners.get(listeners.size() - 1));
                } else {
                    final ArrayList<BaseLeScanCallback> callbacks = new ArrayList<>();
                    for (final ScanReceiver scanReceiver : listeners) {
                        callbacks.add((BaseLeScanCallback) scanReceiver);
                    }
                    scanThread = new LegacyScanThread(bluetoothAdapter, callbacks);
                }
            }

            // The interval callback is copied before start, so setting the field later affects
            // only the next thread.
            scanThread.intervalCallback = intervalCallback;
            scanThread.start();
        }
    }
}
