/*
 * Tracks nearby lock advertisers found by three BLEManager scans and picks one to open or update.
 * Hits from the main scan go into scannedDevices, and hits from the dfuModeMarker and
 * appLoaderMarker scans go into lockDevices. Entries are matched by Bluetooth address, so each
 * address sits in at most one list, and updateDevice moves entries between the two lists. Each
 * scan interval, and each main-scan hit while a device listener is set, prunes stale or weak
 * entries from scannedDevices and reports losses and counts to the listeners. connect and
 * updateLock stop scanning, choose the strongest entry above an RSSI filter and run the operation,
 * while the connecting flag lets only one run at a time until its result clears it.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import com.bratevio.bluetoothlowenergy.BLEManager;
import com.bratevio.bluetoothlowenergy.ScannedDevice;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

final class BleLockScanner {
    /**
     * Orders connections by descending RSSI, so the strongest signal sorts first.
     */
    private class RssiComparator implements Comparator{

        @Override
        public int compare(Object o1, Object o2) {
            return compareRssi((LockConnection)o1, (LockConnection)o2);
        }

        public int compareRssi(LockConnection o1, LockConnection o2) {
            // For RSSI -60 and -75 this returns -75 - (-60) = -15, which places the -60 device
            // ahead.
            return o2.getRssi() - o1.getRssi();
        }
    }

    /**
     * Devices seen by the main scan, at most one entry per Bluetooth address. It is guarded by
     * synchronizing on the list itself and is pruned by the interval listener.
     */
    private final ArrayList<LockConnection> scannedDevices = new ArrayList<>();
    /**
     * Devices seen by the marker scans, guarded by its own monitor. Entries here are never pruned;
     * they are only cleared when scanning restarts or removed when the main scan sees the address
     * again.
     */
    private final ArrayList<LockConnection> lockDevices = new ArrayList<>();
    private DeviceListener listener;
    private DeviceCountListener countListener;
    private final HashMap<String, ArrayList<LockConnection>> devicesByAddress = new HashMap<>();
    private BLEManager bleManager;
    /**
     * Set by connect and updateLock before any work, and cleared by notifyResult or by the update
     * completion callback; while it is set, both methods throw IllegalStateException.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Milliseconds added by every connect call and by updateLock when it finds no device. A
     * connect result adds the total to every scannedDevices timestamp and then resets it to zero.
     */
    private long totalConnectionTime = 0;

    /**
     * onDeviceFound fires for main-scan hits stronger than -78, and onDeviceLost fires for entries
     * that the interval pruning drops.
     */
    interface DeviceListener{
        void onDeviceFound(DeviceInfo deviceInfo);
        void onDeviceLost(DeviceInfo deviceInfo);
    }

    /**
     * Receives the size of scannedDevices only, even when the change that triggered the call was
     * in lockDevices.
     */
    interface DeviceCountListener{
        void onCountChanged(int devices);
    }

    /**
     * Receives the lock name, the mapped result and the lock message for a connect attempt.
     */
    interface ConnectCallback{
        void onResult(String lockName, TESALockLib.RESULT result, LockOpenResponse.LockMessage message);
    }

    private Context context;

    BleLockScanner(Context context){
        this.bleManager = new BLEManager(context);
        this.bleManager.overrideScanningTimer(4000, 100);
        this.context = context;
    }

    void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Records a scan hit under its Bluetooth address in both lists and returns the entry from the
     * list chosen by isLockDevice. An address first seen by the main scan is added to
     * scannedDevices. When a marker scan later reports the same address, the entry is removed
     * there and added to lockDevices, and the reverse happens if the main scan sees it again. A
     * matched entry gets the new ScannedDevice; an unmatched entry built for the other list is
     * discarded.
     */
    private LockConnection updateDevice(ScannedDevice device, boolean isLockDevice){
        boolean countHasChanged = false;
        LockConnection found = null;
        LockConnection foundLock = null;
        int currentSize;
        synchronized (scannedDevices) {
            // There is no break, so the last match wins; entries are added only when none match,
            // so there is at most one.
            for (LockConnection connection : scannedDevices)
                if (connection.getDevice().getBluetoothDevice().getAddress().equals(device.getBluetoothDevice().getAddress()))
                    found = connection;

            if (found == null) {
                found = new LockConnection(device);
                if (!isLockDevice){
                    scannedDevices.add(found);
                    countHasChanged = true;
                }
            } else{
                found.setDevice(device);
                if (isLockDevice){
                    scannedDevices.remove(found);
                    countHasChanged = true;
                }
            }

            // The size is read while the lock is held, so the count passed on below matches the
            // list at that moment.
            currentSize = scannedDevices.size();
        }

        synchronized (lockDevices){
            for (LockConnection connection : lockDevices)
                if (connection.getDevice().getBluetoothDevice().getAddress().equals(device.getBluetoothDevice().getAddress()))
                    foundLock = connection;

            if (foundLock == null){
                foundLock = new LockConnection(device);
                if (isLockDevice) {
                    lockDevices.add(foundLock);
                    countHasChanged = true;
                }
            }else{
                foundLock.setDevice(device);
                if (!isLockDevice){
                    lockDevices.remove(foundLock);
                    countHasChanged = true;
                }
            }
        }

        // The listener is called after both locks are released, so it does not run while holding
        // them. Example: address A moving from scannedDevices (3 entries) to lockDevices reports
        // 2.
        if (countHasChanged && countListener != null){
            countListener.onCountChanged(currentSize);
        }

        // The returned entry is always stored in its list, because both branches above keep it
        // there.
        return isLockDevice ? foundLock : found;
    }

    /**
     * Starts from empty lists, so entries from an earlier scanning session do not survive a
     * restart.
     */
    final void startScanning(){
        synchronized (scannedDevices) {
            scannedDevices.clear();
        }

        synchronized (lockDevices){
            lockDevices.clear();
        }

        // Drops devices not seen for more than 2 s or whose signal is too weak
        final BLEManager.OnScanIntervalCompletedListener doorIntervalListener = new BLEManager.OnScanIntervalCompletedListener() {
            @Override
            public void onScanIntervalCompleted() {
                Date now = new Date();
                boolean countHasChanged = false;
                int currentSize;
                ArrayList<LockConnection> lostDevices = new ArrayList<>();
                synchronized (scannedDevices) {
                    for (Iterator<LockConnection> it = scannedDevices.iterator(); it.hasNext(); ) {
                        LockConnection connection = it.next();
                        // Example: an entry whose connected-at time is 2,500 ms old is dropped,
                        // one at -80 is dropped even if fresh, and one with no time at -70 stays.
                        if (((connection.getConnectedAt() != null &&
                                ((now.getTime() - connection.getConnectedAt().getTime()) > 2000L))
                            || connection.getRssi() < -78)){
                            lostDevices.add(connection);
                            countHasChanged = true;
                        }
                    }

                    // Removal happens in a second pass, because removing from the list while the
                    // iterator walks it would throw ConcurrentModificationException.
                    for (LockConnection connection : lostDevices)
                        scannedDevices.remove(connection);
                    currentSize = scannedDevices.size();
                }

                // Both notices need a count listener, and onDeviceLost also needs a device
                // listener. The count is sent after the loss notices.
                if (countHasChanged && countListener != null){
                    if (listener != null) {
                        for (LockConnection lostDevice : lostDevices)
                            listener.onDeviceLost(new DeviceInfo(lostDevice));
                    }
                    countListener.onCountChanged(currentSize);
                }
            }
        };

        // Only this scan is given doorIntervalListener, so only main-scan entries are pruned.
        bleManager.startScanning(LockConnection.seedBytes, (byte) 0x12, LockConnection.lengthOffset,
                new BLEManager.OnDeviceFoundCallback() {
                    @Override
                    public void OnDeviceFound(ScannedDevice scannedDevice) {
                        // The entry is stored whatever its RSSI; weak ones are removed by the
                        // pruning.
                        LockConnection connection = updateDevice(scannedDevice, false);
                        if (listener != null){
                            // Entries at -78 or weaker are kept but not announced, which matches
                            // the pruning cut-off.
                            if (connection.getRssi() > -78) {
                                listener.onDeviceFound(new DeviceInfo(
                                        scannedDevice.getBluetoothDevice().getAddress(),
                                        scannedDevice.getAdvertisedName(),
                                        scannedDevice.getRssi()));
                            }

                            // Pruning also runs after every hit here, but only while a device
                            // listener is set.
                            doorIntervalListener.onScanIntervalCompleted();
                        }
                    }

                    @Override
                    public void OnError() {

                    }
                }, true, doorIntervalListener);

        // Hits from this scan and the next are filed as lock devices, which removes the address
        // from scannedDevices if it is present.
        bleManager.startScanning(LockConnection.dfuModeMarker, new BLEManager.OnDeviceFoundCallback() {
            @Override
            public void OnDeviceFound(ScannedDevice scannedDevice) {
                updateDevice(scannedDevice, true);
            }

            @Override
            public void OnError() {

            }
        }, true);

        bleManager.startScanning(LockConnection.appLoaderMarker, new BLEManager.OnDeviceFoundCallback() {
            @Override
            public void OnDeviceFound(ScannedDevice scannedDevice) {
                updateDevice(scannedDevice, true);
            }

            @Override
            public void OnError() {

            }
        }, true);
    }

    void setCountListener(DeviceCountListener countListener){
        this.countListener = countListener;
    }

    /**
     * Uses the same -78 cut-off as scanning, with no home door.
     */
    final void connectNearest(CommandPayload payload, ConnectCallback callback) throws TesaLockException {
        connect(payload, callback, -78, null);
    }

    /**
     * Returns the strongest entry whose RSSI is strictly above filterRssi, or any entry when
     * filterRssi is null; returns null when no entry qualifies. With onlyLocks it looks in
     * lockDevices first and falls back to scannedDevices when none pass; otherwise only
     * scannedDevices is searched. Example: filter -70 with locks at -65 and -72 returns the -65
     * entry; with locks only at -72 it falls back to scanned devices.
     */
    final LockConnection findClosestDevice(Integer filterRssi, boolean onlyLocks){
        ArrayList<LockConnection> devicesToConnect = new ArrayList<>();

        if (onlyLocks) {
            synchronized (lockDevices) {
                for (int i = 0; i < lockDevices.size(); i++) {
                    lockDevices.get(i).getConnectedAt().getTime();

                    if (filterRssi == null || lockDevices.get(i).getRssi() > filterRssi)
                        devicesToConnect.add(lockDevices.get(i));
                }
                // The shared list is also sorted in place, strongest first.
                if (lockDevices.size() > 0)
                    Collections.sort(lockDevices, new RssiComparator());
            }

            if (devicesToConnect.size() > 0) {
                Collections.sort(devicesToConnect, new RssiComparator());
                return devicesToConnect.get(0);
            }
        }

        devicesToConnect = new ArrayList<>();
        synchronized (scannedDevices) {
            for (int i = 0; i < scannedDevices.size(); i++) {
                scannedDevices.get(i).getConnectedAt().getTime();

                if (filterRssi == null || scannedDevices.get(i).getRssi() > filterRssi)
                        devicesToConnect.add(scannedDevices.get(i));
            }
            if (scannedDevices.size() > 0)
                Collections.sort(scannedDevices, new RssiComparator());
        }

        if (devicesToConnect.size() > 0)
            Collections.sort(devicesToConnect, new RssiComparator());
        if (devicesToConnect.size() > 0) {
            return devicesToConnect.get(0);
        }

        return null;
    }

    /**
     * Starts an update on the strongest entry above -70, preferring lockDevices. With no candidate
     * it clears the flag and reports TIMED_OUT with a null response instead of throwing. Otherwise
     * the flag stays set until the wrapped completion listener runs.
     */
    final void updateLock(String otaKey, FileDescription stackFile, FileDescription appFile,
                          TesaLockUpdateLib.OnUpdateProgressChangedListener progressChangedListener, final TesaLockUpdateLib.OnUpdateCompletedListener completedListener) throws TesaLockException {
        if (connecting.get())
            throw new IllegalStateException("Connection process launched already");

        long timeAtStart = new Date().getTime();
        connecting.set(true);
        // Scanning is stopped before selection so the lists stop changing; nothing in this method
        // starts it again.
        stopScanning();

        LockConnection devToConnect = findClosestDevice(-70, true);
        if (devToConnect == null){
            connecting.set(false);
            completedListener.onUpdateCompleted(BluetoothTask.BluetoothTaskResponse.TIMED_OUT, null);
            totalConnectionTime += (new Date().getTime()) - timeAtStart;
            return;
        }

        try {
            devToConnect.startUpdate(context, otaKey, stackFile, appFile, progressChangedListener,
                    new TesaLockUpdateLib.OnUpdateCompletedListener() {
                        @Override
                        public void onUpdateCompleted(BluetoothTask.BluetoothTaskResponse response, TESA_LockUpdateResponse updateResponse) {
                            connecting.set(false);
                            completedListener.onUpdateCompleted(response, updateResponse);
                        }
                    });
        } catch (TesaLockException e) {
            // When the update fails to start, notifyResult with no callback only clears the flag,
            // and the error is then rethrown carrying only its message.
            e.printStackTrace();
            notifyResult(null, null, null, LockOpenResponse.LockMessage.UNKNOWN_RESPONSE);
            throw new TesaLockException(e.getMessage());
        }
    }

    /**
     * Opens the strongest scannedDevices entry above filterRssi, or any entry when it is null.
     * Reports through callback either NO_DOORS_IN_RANGE or the mapped open result. If
     * connectDevice throws, callback is not called and the exception is rethrown.
     */
    final void connect(CommandPayload payload, final ConnectCallback callback,
                       final Integer filterRssi, DeviceInfo homeDoor) throws TesaLockException {
        if (connecting.get())
            throw new IllegalStateException("Connection process launched already");

        final long timeAtStart = new Date().getTime();
        connecting.set(true);
        stopScanning();

        LockConnection devToConnect = findClosestDevice(filterRssi, false);
        // notifyResult also clears the flag. The time spent is added to totalConnectionTime but
        // not reset, so it carries over into the next connect result's shift.
        if (devToConnect == null){
            notifyResult(callback, TESALockLib.RESULT.NO_DOORS_IN_RANGE, null, LockOpenResponse.LockMessage.UNKNOWN_RESPONSE);
            totalConnectionTime += (new Date().getTime()) - timeAtStart;
            return;
        }

        // Wraps callback so the elapsed time is recorded before timestamps are shifted.
        ConnectCallback onResultCallback = new ConnectCallback() {
            @Override
            public void onResult(String lockName, TESALockLib.RESULT result, LockOpenResponse.LockMessage message) {
                if (result == TESALockLib.RESULT.COMPLETED){
                    notifyResult(callback, result, lockName, message);
                    totalConnectionTime += (new Date().getTime()) - timeAtStart;
                } else{
                    notifyResult(callback, result, lockName, message);
                    totalConnectionTime += (new Date().getTime()) - timeAtStart;
                }

                // Shift the last-seen times by the time spent connecting
                synchronized (scannedDevices) {
                    // Example: an entry stamped at 10,000 ms, with 1,500 ms spent connecting,
                    // becomes 11,500 ms, so time with scanning stopped does not count toward the 2
                    // s pruning.
                    for (int i = 0; i < scannedDevices.size(); i++) {
                        long deviceTime = scannedDevices.get(i).getConnectedAt().getTime();
                        scannedDevices.get(i).setConnectedAt(new Date(deviceTime + totalConnectionTime));
                    }
                    totalConnectionTime = 0;
                }
            }
        };

        try {
            connectDevice(devToConnect, payload, onResultCallback);
        } catch (TesaLockException e) {
            e.printStackTrace();
            // Uses the same recovery as updateLock: the flag is cleared without calling callback,
            // and the error is rethrown.
            notifyResult(null, null, null, LockOpenResponse.LockMessage.UNKNOWN_RESPONSE);
            throw new TesaLockException(e.getMessage());
        }
    }

    /**
     * Calls the callback before clearing the flag, so a connect started from inside the callback
     * still sees the flag set and throws IllegalStateException.
     */
    private void notifyResult(ConnectCallback callback, TESALockLib.RESULT result, String lockName, LockOpenResponse.LockMessage message){
        if (callback != null)
            callback.onResult(lockName, result, message);
        connecting.set(false);
    }

    /**
     * Maps the open task's outcome. COMPLETED with OPENED gives COMPLETED, FAILED gives FAILED,
     * and BUSY gives INCOMPLETE with the lock message. Any other state or task response gives
     * INCOMPLETE with UNKNOWN_RESPONSE.
     */
    private void connectDevice(final LockConnection devToConnect, final CommandPayload command, final ConnectCallback callback) throws TesaLockException {
        final AtomicBoolean completed = new AtomicBoolean(false);
        devToConnect.openLockQuietly(context, command, new TESALockCompletionCallback() {
            @Override
            public void onResponseReceived(BluetoothTask.BluetoothTaskResponse response, LockOpenTask.OpenState openResult, LockOpenResponse.LockMessage lockMessage) {
                if (response == BluetoothTask.BluetoothTaskResponse.COMPLETED){
                    switch (openResult){
                        case OPENED:
                            callback.onResult(devToConnect.getLockName(), TESALockLib.RESULT.COMPLETED, lockMessage);
                            break;
                        case FAILED:
                            callback.onResult(devToConnect.getLockName(), TESALockLib.RESULT.FAILED, lockMessage);
                            break;
                        case BUSY:
                            callback.onResult(devToConnect.getLockName(), TESALockLib.RESULT.INCOMPLETE, lockMessage);
                            break;
                        default:
                            callback.onResult(devToConnect.getLockName(), TESALockLib.RESULT.INCOMPLETE, LockOpenResponse.LockMessage.UNKNOWN_RESPONSE);
                            break;
                    }
                } else{
                    callback.onResult(devToConnect.getLockName(), TESALockLib.RESULT.INCOMPLETE, LockOpenResponse.LockMessage.UNKNOWN_RESPONSE);
                }
                completed.set(true);
            }
        });
    }

    public void stopScanning() {
        bleManager.stopScanning();
    }

    public boolean isBluetoothEnabled() {
        return bleManager.checkBluetoothStatus();
    }
}
