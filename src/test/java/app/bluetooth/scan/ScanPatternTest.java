/*
 * Drives a real BLEManager against Robolectric's LE scanner shadow. Two patterns are started on
 * one manager, three hand-built advertisements are fed into the single active scan's callback, and
 * each pattern's recorder lists the addresses it was handed. The first pattern also counts
 * completed scan intervals, and scanning is stopped only after one has been reported, so matching
 * and interval reporting are checked in the same run. The helpers build raw advertisement records
 * as length-prefixed fields joined end to end.
 */
package app.bluetooth.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.bratevio.bluetoothlowenergy.BLEManager;
import com.bratevio.bluetoothlowenergy.ScannedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Advertisements seen by a running LE scan reach the callback of each started pattern that
 * matches them: an inverted mask compares every byte outside its window, a mask only those
 * inside it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanPatternTest {

    /**
     * Prefix field shared by every advertisement, so the records differ only in the fields that
     * follow it.
     */
    private static final byte[] FLAGS = {0x02, 0x01, 0x06};
    // A complete list of 128-bit service UUIDs holding the lock service, as BleLockScanner scans for it
    private static final byte[] LOCK_FIELD = {0x11, 0x07, 0x0a, (byte) 0xb5, (byte) 0xb6, 0x78, (byte) 0xc2,
            (byte) 0xce, (byte) 0xc4, (byte) 0xab, (byte) 0xe7, 0x11, 0x41, (byte) 0xc5, (byte) 0xac, 0x52, 0x08, (byte) 0x9a};
    /**
     * Same 18-byte size and two-byte header as LOCK_FIELD; the 16 bytes after the header stay zero
     * and lie outside the window the second pattern compares.
     */
    private static final byte[] ANY_UUID_FIELD = new byte[18];

    static {
        ANY_UUID_FIELD[0] = 0x11;
        ANY_UUID_FIELD[1] = 0x07;
    }

    @Test
    public void advertisementsReachTheMatchingPatternsCallbacks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);

        final List<String> lockSeen = new ArrayList<>();
        final List<String> anyUuidSeen = new ArrayList<>();
        final AtomicInteger intervals = new AtomicInteger();
        BLEManager manager = new BLEManager(context);
        manager.overrideScanningTimer(1000, 50);
        // Inverted pattern over LOCK_FIELD: only an advertisement with these bytes in the compared
        // range reaches lockSeen, so "Other", with one byte flipped, is expected to miss.
        manager.startScanning(LOCK_FIELD, (byte) 0x12, (byte) 0, recorder(lockSeen), true,
                new BLEManager.OnScanIntervalCompletedListener() {
                    @Override
                    public void onScanIntervalCompleted() {
                        intervals.incrementAndGet();
                    }
                });
        // Non-inverted window over bytes 0 to 2, the header only, so any advertisement with a
        // field carrying that header matches whatever UUID follows; this pattern passes no
        // interval listener.
        manager.startScanning(ANY_UUID_FIELD, (byte) 0, (byte) 2, recorder(anyUuidSeen), false, null);

        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        long deadline = System.currentTimeMillis() + 5000;
        // The scan starts asynchronously; poll every 10 ms until the shadow reports it, within a 5
        // second deadline that the interval wait below shares.
        while (scanner.getActiveScans().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Both patterns are served from this one scan callback, which is why both lists fill from
        // the same three results.
        ScanCallback callback = scanner.getActiveScans().get(0).scanCallback();
        byte[] other = LOCK_FIELD.clone();
        // Byte 10 lies in the UUID part after the two header bytes, so the flip breaks the
        // full-field match but leaves the header-only match intact.
        other[10] ^= 0x01;
        advertise(adapter, callback, "AA:BB:CC:00:00:01", concat(FLAGS, LOCK_FIELD, name("Lock")));
        advertise(adapter, callback, "AA:BB:CC:00:00:02", concat(FLAGS, other, name("Other")));
        advertise(adapter, callback, "AA:BB:CC:00:00:03", concat(FLAGS, name("Plain")));
        // Stopping before an interval completes would leave intervals at zero and fail the last
        // assertion.
        while (intervals.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        manager.stopScanning();

        assertEquals("[AA:BB:CC:00:00:01]", lockSeen.toString());
        assertEquals("[AA:BB:CC:00:00:01, AA:BB:CC:00:00:02]", anyUuidSeen.toString());
        assertTrue(intervals.get() > 0);
    }

    private static BLEManager.OnDeviceFoundCallback recorder(final List<String> seen) {
        return new BLEManager.OnDeviceFoundCallback() {
            @Override
            public void OnDeviceFound(ScannedDevice scannedDevice) {
                seen.add(scannedDevice.getBluetoothDevice().getAddress());
            }

            @Override
            public void OnError() {
            }
        };
    }

    /**
     * Delivers a record as the platform reports a match, with a fixed signal strength of -60 and
     * the current elapsed-realtime timestamp.
     */
    private static void advertise(BluetoothAdapter adapter, ScanCallback callback, String address, byte[] record) {
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * Builds a name field: a length byte counting the type byte and the name, the type, then the
     * name's bytes; "Lock" gives 6 bytes starting with 5. One byte per character is assumed, which
     * holds for the ASCII names used here.
     */
    private static byte[] name(String name) {
        byte[] field = new byte[name.length() + 2];
        field[0] = (byte) (name.length() + 1);
        field[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, field, 2, name.length());
        return field;
    }

    /**
     * Sizes the result first, then copies each part right after the previous one; FLAGS,
     * LOCK_FIELD and name("Lock") give 3 + 18 + 6 = 27 bytes.
     */
    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }
}
