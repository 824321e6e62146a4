/*
 * Runs repeated scan cycles with the pre-Lollipop startLeScan API until interrupted. Each cycle
 * keeps only the newest callback, marks it scanning, scans for scanWindow milliseconds and stops.
 * It then reports the interval, replays and clears the devices found, and pauses for scanPause.
 * Callbacks can be added from other threads, so every use of the list holds its lock.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;

import com.bratevio.bluetoothlowenergy.BLEManager;

import java.util.ArrayList;

public class LegacyScanThread extends ScanThread {

    public final ArrayList<BaseLeScanCallback> callbacks = new ArrayList<>();
    public volatile boolean running;

    public LegacyScanThread(final BluetoothAdapter adapter,
                            final ArrayList<BaseLeScanCallback> callbacks) {
        super(adapter);
        // Set before start so that BluetoothScanManager.startScan already treats a new thread as
        // running.
        running = true;
        synchronized (this.callbacks) {
            this.callbacks.addAll(callbacks);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void addTarget(final ScanReceiver scanReceiver) {
        addCallback((BaseLeScanCallback) scanReceiver);
    }

    public void addCallback(final BaseLeScanCallback scanCallback) {
        synchronized (callbacks) {
            callbacks.add(scanCallback);
        }
    }

    @Override
    public final void run() {

        running = true;

        while (!isInterrupted()) {

            try {
                synchronized (callbacks) {
                    // Targets added through addTarget pile up here; trimming to the last one lets
                    // the newest receiver replace the old one at each cycle start.
                    if (callbacks.size() > 1) {
                        final BaseLeScanCallback scanCallback = callbacks.get(callbacks.size() - 1);
                        callbacks.clear();
                        callbacks.add(scanCallback);
                    }
                    for (BaseLeScanCallback callback : callbacks) {
                        callback.scanning.set(true);
                    }
                }

                try {
                    synchronized (callbacks) {
                        for (final BaseLeScanCallback scanCallback : callbacks) {
                            //noinspection deprecation
                            adapter.startLeScan(scanCallback);
                        }
                    }
                    // isInterrupted also reads interruptRequested, so an interrupt that arrived
                    // while scans were starting ends the loop here, after the scan is stopped and
                    // the found devices are delivered.
                    if (isInterrupted()) {
                        synchronized (callbacks) {
                            for (final BaseLeScanCallback scanCallback : callbacks) {
                                //noinspection deprecation
                                adapter.stopLeScan(scanCallback);
                                scanCallback.finishScan();
                            }
                        }
                        break;
                    }
                    Thread.sleep(scanWindow);
                } catch (final InterruptedException e) {
                    // The window sleep was cut short, so the scan is stopped and the results
                    // delivered before leaving; the clearDevices after the loop empties the lists.
                    synchronized (callbacks) {
                        for (final BaseLeScanCallback scanCallback : callbacks) {
                            //noinspection deprecation
                            adapter.stopLeScan(scanCallback);
                            scanCallback.finishScan();
                        }
                    }
                    break;
                }

                synchronized (callbacks) {
                    for (final BaseLeScanCallback scanCallback : callbacks) {
                        //noinspection deprecation
                        adapter.stopLeScan(scanCallback);
                    }
                }
                // The interval callback must be a BLEManager.IntervalListener, or this cast fails.
                if (intervalCallback != null) {
                    ((BLEManager.IntervalListener) intervalCallback).listener.onScanIntervalCompleted();
                }

                synchronized (callbacks) {
                    for (final BaseLeScanCallback scanCallback : callbacks) {
                        // finishScan clears scanning and replays every device seen in this window,
                        // and then clearDevices empties the list for the next one.
                        scanCallback.finishScan();
                        scanCallback.clearDevices();
                    }
                }

                if (isInterrupted()) {
                    break;
                }
                Thread.sleep(scanPause);
            } catch (final InterruptedException e) {
                break;
            } catch (final IllegalStateException | NullPointerException e) {
                e.printStackTrace();
            }
        }

        // From here isRunning is false, so startScan builds a new thread instead of reusing this
        // one.
        running = false;
        synchronized (callbacks) {
            for (final BaseLeScanCallback scanCallback : callbacks) {
                scanCallback.clearDevices();
            }
        }
    }
}
