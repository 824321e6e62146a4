package com.bratevio.bluetoothlowenergy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import app.bluetooth.scan.BaseLeScanCallback;
import app.bluetooth.scan.BaseScanCallback;
import app.bluetooth.scan.BluetoothScanManager;
import app.bluetooth.scan.BytePattern;
import app.bluetooth.scan.InvertedMaskPattern;
import app.bluetooth.scan.MaskedPattern;
import app.bluetooth.scan.ScanReceiver;
import app.bluetooth.scan.ScanThread;

/**
 * Scans through app.bluetooth.scan and hands every device found to the callback of each started
 * pattern that matches its advertisement.
 */
public class BLEManager {

    /**
     * Connections ask for the LE transport where the system offers the choice.
     */
    public static boolean forceLeTransport = true;

    public final BluetoothManager bluetoothManager;
    public final BluetoothScanManager scanManager;
    public final ArrayList<PatternCallback> patternCallbacks = new ArrayList<>();

    public BLEManager(Context context) {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final ScanReceiver receiver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new ScanReceiverCallback() : new LeScanReceiverCallback();
        scanManager = new BluetoothScanManager(bluetoothManager, receiver);
    }

    /**
     * Sets the scan window and the pause between windows, in milliseconds.
     */
    public void overrideScanningTimer(long scanWindow, long scanPause) {
        ScanThread.scanWindow = scanWindow;
        ScanThread.scanPause = scanPause;
    }

    /**
     * Starts scanning for advertisements holding a field that matches the pattern; a pattern
     * started before with the same bytes gets the new callback. With invertedMask the bytes in
     * [offset, offset + length) are the ones skipped (InvertedMaskPattern), otherwise the only
     * ones compared (MaskedPattern).
     */
    public void startScanning(byte[] pattern, byte offset, byte length, OnDeviceFoundCallback callback,
                              boolean invertedMask, OnScanIntervalCompletedListener intervalListener) {
        final BytePattern bytePattern = invertedMask ? new InvertedMaskPattern(pattern, offset, length)
                : new MaskedPattern(pattern, offset, length);
        synchronized (patternCallbacks) {
            for (int i = patternCallbacks.size() - 1; i >= 0; i--) {
                if (patternCallbacks.get(i).pattern.sameAs(bytePattern)) {
                    patternCallbacks.remove(i);
                }
            }
            patternCallbacks.add(new PatternCallback(bytePattern, callback));
        }
        if (intervalListener != null) {
            scanManager.intervalCallback = new IntervalListener(intervalListener);
        }
        scanManager.startScan();
    }

    /**
     * Same as the masked variant with an empty mask and no interval listener.
     */
    public void startScanning(byte[] pattern, OnDeviceFoundCallback callback, boolean invertedMask) {
        startScanning(pattern, (byte) 0, (byte) 0, callback, invertedMask, null);
    }

    /**
     * Stops the scan thread and forgets the started patterns.
     */
    public void stopScanning() {
        scanManager.stopScan();
        synchronized (patternCallbacks) {
            patternCallbacks.clear();
        }
    }

    public boolean checkBluetoothStatus() {
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * True when Bluetooth is on. When it is off the user is asked to turn it on and the answer is
     * false.
     */
    public static boolean checkBluetoothStatusAndAsk(Activity activity) {
        final BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null) {
            return false;
        }
        if (adapter.isEnabled()) {
            return true;
        }
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        return false;
    }

    public void deviceFound(ScannedDevice device) {
        for (PatternCallback patternCallback : startedPatterns()) {
            if (patternCallback.pattern.matches(device.getAdvertising())) {
                patternCallback.callback.OnDeviceFound(device);
            }
        }
    }

    public ArrayList<PatternCallback> startedPatterns() {
        synchronized (patternCallbacks) {
            return new ArrayList<>(patternCallbacks);
        }
    }

    public interface OnDeviceFoundCallback {
        void OnDeviceFound(ScannedDevice scannedDevice);

        void OnError();
    }

    public interface OnScanIntervalCompletedListener {
        void onScanIntervalCompleted();
    }

    public interface DeviceListener {
        void onDeviceFound(ScannedDevice device);
    }

    public interface LeScanListener {
        void onDeviceFound(ScannedDevice device);
    }

    public static class IntervalListener implements ScanThread.IntervalCallback {
        public final OnScanIntervalCompletedListener listener;

        public IntervalListener(OnScanIntervalCompletedListener listener) {
            this.listener = listener;
        }
    }

    public static class PatternCallback {
        public final BytePattern pattern;
        public final OnDeviceFoundCallback callback;

        public PatternCallback(BytePattern pattern, OnDeviceFoundCallback callback) {
            this.pattern = pattern;
            this.callback = callback;
        }
    }

    public class ScanReceiverCallback extends BaseScanCallback implements DeviceListener {
        @Override
        public void onDeviceFound(ScannedDevice device) {
            deviceFound(device);
        }

        @Override
        public void onScanFailed(int errorCode) {
            for (PatternCallback patternCallback : startedPatterns()) {
                patternCallback.callback.OnError();
            }
        }
    }

    public class LeScanReceiverCallback extends BaseLeScanCallback implements LeScanListener {
        @Override
        public void onDeviceFound(ScannedDevice device) {
            deviceFound(device);
        }
    }
}
