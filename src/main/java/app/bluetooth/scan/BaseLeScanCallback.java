package app.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.bratevio.bluetoothlowenergy.BLEManager;
import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses must implement BLEManager.LeScanListener, or the casts below throw
 * ClassCastException.
 */
public abstract class BaseLeScanCallback implements BluetoothAdapter.LeScanCallback, ScanReceiver {

    public final List<ScannedDevice> devices = new ArrayList<>();
    public AtomicBoolean scanning = new AtomicBoolean();

    public void clearDevices() {
        synchronized (devices) {
            devices.clear();
        }
    }

    public void finishScan() {
        scanning.set(false);
        synchronized (devices) {
            for (final ScannedDevice device : devices) {
                ((BLEManager.LeScanListener) this).onDeviceFound(device);
            }
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        if (!scanning.get()) return;
        // Strip off garbage data at the end of the scanRecord
        int recordLength = 0;
        // Each field is a length byte followed by that many bytes, and a zero length ends the
        // data: for 2, 1, 6, 0, 0 the loop stops with recordLength = 3.
        while (recordLength < scanRecord.length && scanRecord[recordLength] != 0) {
            recordLength += ((scanRecord[recordLength] & 0xFF) + 1);
        }
        // If the last length runs past the array, recordLength exceeds its length and the copy is
        // zero-padded.
        final byte[] filteredRecord = Arrays.copyOfRange(scanRecord, 0, recordLength);

        ScannedDevice newDevice = null;
        // A device already seen in this window only updates its smoothed RSSI and is not reported
        // again.
        synchronized (devices) {
            boolean found = false;
            for (final ScannedDevice seenDevice : devices) {
                if (seenDevice.isSameDevice(device)) {
                    // Same device found during this scan
                    found = true;
                    seenDevice.smoothRssi(rssi);
                    break;
                }
            }
            if (!found) {
                newDevice = new ScannedDevice(device, rssi, filteredRecord);
                devices.add(newDevice);
            }
        }

        // The listener is called outside the lock, so it never runs while holding devices.
        if (newDevice != null) {
            ((BLEManager.LeScanListener) this).onDeviceFound(newDevice);
        }
    }
}
