/*
 * Runs repeated scan cycles with the BluetoothLeScanner API until interrupted. Each window keeps
 * only the newest callback and marks it scanning. It scans for scanWindow milliseconds, stops,
 * reports the interval, replays and clears the devices found, and pauses for scanPause. The
 * callback list is shared with addTarget callers on other threads, so it is always used under its
 * lock.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.bratevio.bluetoothlowenergy.BLEManager;

import java.util.ArrayList;

public class LollipopScanThread extends ScanThread {

    public final ArrayList<BaseScanCallback> scanCallbacks = new ArrayList<>();
    public volatile boolean running;

    public LollipopScanThread(final BluetoothAdapter adapter,
                              final BaseScanCallback scanCallback) {
        super(adapter);
        // Set before start so that BluetoothScanManager.startScan already treats a new thread as
        // running.
        running = true;
        synchronized (this.scanCallbacks) {
            this.scanCallbacks.add(scanCallback);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void addTarget(final ScanReceiver scanReceiver) {
        synchronized (scanCallbacks) {
            scanCallbacks.add((BaseScanCallback) scanReceiver);
        }
    }

    @Override
    public final void run() {

        running = true;

        // Low-latency mode with an empty filter list reports every advertiser seen; the scanner is
        // fetched once, before the loop, so it stays null for the whole run if the adapter gave
        // none.
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        final ArrayList<ScanFilter> filters = new ArrayList<>();
        final BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();

        while (!isInterrupted()) {

            // Outer loop is used to run the scanner again after every pause period
            synchronized (scanCallbacks) {
                // Only the newest callback added through addTarget is kept for each window.
                if (scanCallbacks.size() > 1) {
                    final BaseScanCallback scanCallback = scanCallbacks.get(scanCallbacks.size() - 1);
                    scanCallbacks.clear();
                    scanCallbacks.add(scanCallback);
                }

                for (BaseScanCallback callback : scanCallbacks) {
                    callback.scanning.set(true);
                }
            }

            try {
                try {
                    // With no scanner, nothing starts and the thread only sleeps through the
                    // window; the stop, report and pause block below is skipped, so the windows
                    // repeat with no pause.
                    if (bluetoothLeScanner != null) {
                        synchronized (scanCallbacks) {
                            for (final BaseScanCallback scanCallback : scanCallbacks) {
                                bluetoothLeScanner.startScan(filters, settings, scanCallback);
                            }
                        }
                    }
                    // isInterrupted also reads interruptRequested, so an interrupt that arrived
                    // while scans were starting ends the loop here, after stopping and flushing.
                    if (isInterrupted()) {
                        synchronized (scanCallbacks) {
                            if (bluetoothLeScanner != null) {
                                for (final BaseScanCallback scanCallback : scanCallbacks) {
                                    bluetoothLeScanner.stopScan(scanCallback);
                                }
                            }

                            for (BaseScanCallback scanCallback : scanCallbacks) {
                                scanCallback.finishScan();
                            }
                        }
                        break;
                    }

                    Thread.sleep(scanWindow);
                } catch (final InterruptedException e) {
                    // The window sleep was interrupted: each scan is stopped and the found devices
                    // are replayed before the loop ends.
                    synchronized (scanCallbacks) {
                        if (bluetoothLeScanner != null) {
                            for (final BaseScanCallback scanCallback : scanCallbacks) {
                                bluetoothLeScanner.stopScan(scanCallback);
                            }
                        }

                        for (BaseScanCallback scanCallback : scanCallbacks) {
                            scanCallback.finishScan();
                        }
                    }
                    break;
                }

                if (bluetoothLeScanner != null) {
                    synchronized (scanCallbacks) {
                        // A stopScan failure is caught here, so the interval report and the device
                        // flush below still run.
                        try {
                            for (final BaseScanCallback scanCallback : scanCallbacks) {
                                bluetoothLeScanner.stopScan(scanCallback);
                            }
                        } catch (final IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    // The interval callback must be a BLEManager.IntervalListener, or this cast
                    // fails.
                    if (intervalCallback != null) {
                        ((BLEManager.IntervalListener) intervalCallback).listener.onScanIntervalCompleted();
                    }

                    synchronized (scanCallbacks) {
                        for (final BaseScanCallback scanCallback : scanCallbacks) {
                            // finishScan clears scanning and replays every device seen in this
                            // window, and then clearDevices empties the list for the next one.
                            scanCallback.finishScan();
                            scanCallback.clearDevices();
                        }
                    }

                    if (isInterrupted()) {
                        break;
                    }

                    Thread.sleep(scanPause);
                }
            } catch (final InterruptedException e) {
                break;
            } catch (final IllegalStateException | NullPointerException e) {
                // On these errors, such as startScan while Bluetooth is off, the next window
                // starts after scanPause.
                e.printStackTrace();
                try {
                    Thread.sleep(scanPause);
                } catch (final InterruptedException interrupted) {
                    break;
                }
            }
        }

        // From here isRunning is false, so startScan builds a new thread instead of reusing this
        // one.
        running = false;

        synchronized (scanCallbacks) {
            for (final BaseScanCallback scanCallback : scanCallbacks) {
                scanCallback.clearDevices();
            }
        }
    }
}
