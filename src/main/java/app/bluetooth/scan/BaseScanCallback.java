/*
 * Turns each platform scan result into a ScannedDevice and hands it to the subclass, which must
 * also implement BLEManager.DeviceListener because every delivery casts this to it. Results pass
 * only while scanning is true: the scan thread sets it at each window start, and finishScan clears
 * it and then replays the devices list.
 */
package app.bluetooth.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.bratevio.bluetoothlowenergy.BLEManager;
import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseScanCallback extends ScanCallback implements ScanReceiver {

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
                ((BLEManager.DeviceListener) this).onDeviceFound(device);
            }
        }
    }

    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        super.onScanResult(callbackType, result);
        if (!scanning.get()) return;
        // A missing scan record becomes an empty byte array, and each result is delivered with no
        // check against earlier ones.
        final ScannedDevice newDevice = new ScannedDevice(result.getDevice(),
                result.getRssi(),
                result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0]);
        ((BLEManager.DeviceListener) this).onDeviceFound(newDevice);
    }
}
