/*
 * Wraps one scanned Bluetooth LE lock. It registers characteristic listeners that capture the
 * device name, lock name, firmware revision and authorization notifications, and it runs the open
 * and firmware-update tasks on the device. An authorization notification is copied into a 20-byte
 * buffer and raises a ready flag. The encrypt methods wait for that flag, or up to 8 s, and then
 * derive an AES key from the buffer and a salt. Because rebinding clears the flag, a fresh
 * notification is needed after each rebind before encryption waits no longer. Completion callbacks
 * vibrate once for success and twice otherwise, and openLock stores and uploads opening reports
 * before calling back.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import com.bratevio.bluetoothlowenergy.OnCharacteristicChangedListener;
import com.bratevio.bluetoothlowenergy.ScannedDevice;
import com.bratevio.bluetoothlowenergy.hexUtil.HexManager;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothTask;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothTaskWithExtra;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

final class LockConnection {
    /**
     * Has 18 entries, and lengthOffset below is computed from that length, so adding or removing
     * bytes changes lengthOffset.
     */
    static final byte[] seedBytes = {0x11, 0x07, 0x0a, (byte) (0xb5 & 0xff),
            (byte) (0xb6 & 0xff), 0x78, (byte) (0xc2 & 0xff), (byte) (0xce & 0xff),
            (byte) (0xc4 & 0xff), (byte) (0xab & 0xff), (byte) (0xe7 & 0xff), 0x11, 0x41,
            (byte) (0xc5 & 0xff), (byte) (0xac & 0xff), 0x52, 0x08, (byte) (0x9a & 0xff),};
    /**
     * UUIDs of the lock's own service and its characteristics; the listeners in bindDevice hang
     * off this service and the standard ones below.
     */
    static final UUID serviceUuid = UUID.fromString("9A0852AC-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID authCharUuid = UUID.fromString("9A085658-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID statusCharUuid = UUID.fromString("9A085D10-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID eventCharUuid = UUID.fromString("9A085E14-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID infoCharUuid = UUID.fromString("9A085AD6-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID lockNameCharUuid = UUID.fromString("9A085F9A-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID firmwareCharUuid = UUID.fromString("9A08608A-C541-11E7-ABC4-CEC278B6B50A");
    /**
     * Standard 16-bit UUIDs on the Bluetooth base UUID: Generic Access (0x1800) with Device Name
     * (0x2A00), and Device Information (0x180A) with Firmware Revision String (0x2A26).
     */
    static final UUID genericAccessServiceUuid = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID deviceNameCharUuid = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID firmwareRevisionCharUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * With the 18-byte seedBytes this evaluates to 18 - 18 = 0.
     */
    static final byte lengthOffset = (byte) (seedBytes.length - 18);
    /**
     * Byte sequences that isDfuMode and isAppLoader look for inside the advertising data.
     */
    static final byte[] dfuModeMarker = new byte[]{0x10, 0x09, 0x44, 0x65, 0x76, 0x69, 0x63, 0x65, 0x20, 0x44, 0x46, 0x55, 0x20, 0x4d, 0x6f, 0x64, 0x65};
    static final byte[] appLoaderMarker = new byte[]{0x0a, 0x09, 0x41, 0x70, 0x70, 0x4c, 0x6f, 0x61, 0x64, 0x65, 0x72};
    /**
     * Keeps the first 20 bytes of the latest authorization notification. It also serves as the
     * lock shared by the notification copy and encryptPayload, so a hash never reads a half-copied
     * buffer.
     */
    private final byte notifyBuffer[];
    /**
     * Cleared on every bindDevice and set once a notification has been copied; waitForNotification
     * polls it.
     */
    private final AtomicBoolean dataReady = new AtomicBoolean(false);
    private DataListener listener;
    private ScannedDevice device;
    /**
     * The three strings below are filled by the characteristic listeners and stay null until the
     * matching characteristic is delivered.
     */
    private String deviceName = null;
    private String lockName = null;
    private String firmwareRevision = null;
    /**
     * Reset to the current time on every bind; setConnectedAt can override it.
     */
    private Date connectedAt;

    LockConnection(ScannedDevice device) {
        this.device = device;
        refreshBinding();
        notifyBuffer = new byte[20];
    }

    /**
     * Both byte arrays are compared as hex strings with contains, so the marker can sit anywhere
     * in the advertising payload.
     */
    boolean isDfuMode() {
        return HexManager.byteArrayToString(device.getAdvertising()).contains(HexManager.byteArrayToString(dfuModeMarker));
    }

    boolean isAppLoader() {
        return HexManager.byteArrayToString(device.getAdvertising()).contains(HexManager.byteArrayToString(appLoaderMarker));
    }

    /**
     * Replaces the device and rebinds, which clears dataReady and resets connectedAt for the new
     * device.
     */
    void setDevice(ScannedDevice device) {
        this.device = device;
        refreshBinding();
    }

    void refreshBinding() {
        bindDevice(this.device);
    }

    /**
     * Registers six listeners on the given device. Each call clears dataReady, so any seed copied
     * before the call counts as stale until a new notification arrives.
     */
    void bindDevice(ScannedDevice device) {
        this.device = device;
        dataReady.set(false);
        connectedAt = new Date();
        //Nombre del dispositivo
        device.setOnCharacteristicListener(genericAccessServiceUuid, deviceNameCharUuid, new OnCharacteristicChangedListener() {
            @Override
            public Object parseContent(byte[] bytes) {
                try {
                    // ISO-8859-1 maps each byte to one char and every Java platform supports it,
                    // so the catch branch is not expected in practice.
                    deviceName = new String(bytes, "ISO-8859-1");
                } catch (Exception e) {
                    deviceName = null;
                    e.printStackTrace();
                }
                // The name is captured here as a side effect, so null is what reaches
                // characteristicChangedTo.
                return null;
            }

            @Override
            public void characteristicChangedTo(Object o) {

            }
        });

        //Nombre de la cerradura
        device.setOnCharacteristicListener(serviceUuid, lockNameCharUuid, new OnCharacteristicChangedListener() {
            @Override
            public Object parseContent(byte[] bytes) {
                try {
                    // trim strips leading and trailing chars up to U+0020, which includes spaces
                    // and NUL padding.
                    lockName = new String(bytes, "ISO-8859-1").trim();
                } catch (Exception e) {
                    lockName = null;
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void characteristicChangedTo(Object o) {

            }
        });

        //Notificacion de autorizacion (para seed y clave)
        device.setOnCharacteristicListener(serviceUuid, authCharUuid, new OnCharacteristicChangedListener<Object>() {
            @Override
            public void characteristicChangedTo(Object o) {
                // o is the same byte array that parseContent returned.
                storeNotifyBuffer((byte[]) o);
            }

            @Override
            public Object parseContent(byte[] bytes) {
                return copyContent(bytes);
            }

            public void storeNotifyBuffer(byte[] data) {
                // Copies at most 20 bytes. A 16-byte notification fills bytes 0-15 and leaves
                // bytes 16-19 as they were, and a 24-byte one is cut to its first 20 bytes.
                int length = notifyBuffer.length < data.length ? notifyBuffer.length : data.length;

                synchronized (notifyBuffer) {
                    System.arraycopy(data, 0, notifyBuffer, 0, length);
                    // The flag is raised inside the lock after the copy, so a reader that sees it
                    // true finds the whole new content.
                    dataReady.set(true);
                }
                if (listener != null) {
                    // The listener gets the full notification as hex, not the truncated copy.
                    listener.onNotify(HexManager.byteArrayToString(data));
                }
            }

            public byte[] copyContent(byte[] data) {
                return data;
            }
        });

        device.setOnCharacteristicListener(serviceUuid, statusCharUuid, new OnCharacteristicChangedListener() {
            @Override
            public Object parseContent(byte[] bytes) {
                return HexManager.byteArrayToString(bytes);
            }

            @Override
            public void characteristicChangedTo(Object o) {

            }
        });

        device.setOnCharacteristicListener(serviceUuid, infoCharUuid, new OnCharacteristicChangedListener() {
            @Override
            public Object parseContent(byte[] bytes) {
                return HexManager.byteArrayToString(bytes);
            }

            @Override
            public void characteristicChangedTo(Object o) {

            }
        });

        //Version de software
        device.setOnCharacteristicListener(deviceInfoServiceUuid, firmwareRevisionCharUuid, new OnCharacteristicChangedListener() {
            @Override
            public Object parseContent(byte[] bytes) {
                // The firmware revision is kept as the hex form of the raw bytes, not as decoded
                // text.
                return HexManager.byteArrayToString(bytes);
            }

            @Override
            public void characteristicChangedTo(Object o) {
                // Unlike the two name listeners, this one stores its value in
                // characteristicChangedTo, using the string that parseContent produced.
                firmwareRevision = (String) o;
            }
        });
    }

    /**
     * Null until the firmware revision characteristic has been delivered after a bind.
     */
    String getFirmwareRevision() {
        return firmwareRevision;
    }

    String getAddress() {
        return device.getBluetoothDevice().getAddress();
    }

    int getRssi() {
        return device.getRssi();
    }

    /**
     * Rebinds first so that the update task starts with dataReady cleared. It then wraps the
     * caller's listener so that each progress event is forwarded only when that listener is
     * non-null.
     */
    void startUpdate(final Context context, String otaKey, FileDescription stackFile, FileDescription appFile, final TesaLockUpdateLib.OnUpdateProgressChangedListener progressListener, final TesaLockUpdateLib.OnUpdateCompletedListener completedListener) throws TesaLockException {
        refreshBinding();
        BluetoothTaskLockUpdate task = new BluetoothTaskLockUpdate(context, this, otaKey, stackFile, appFile);
        task.setProgressListener(new BluetoothTaskLockUpdate.OnFileTransferProgressChange() {
            @Override
            public void onLockNameRead(String newName) {
                if (progressListener != null) {
                    progressListener.onNameRead(newName);
                }
            }

            @Override
            public void onStateChange(BluetoothTaskLockUpdate.OnFileTransferProgressChange.State newState) {
                if (progressListener != null) {
                    // Task states are translated to the public enum; any state StateMapper does
                    // not know arrives as UNKNOWN_STATE.
                    progressListener.onStateChange(StateMapper.mapState(newState));
                }
            }

            @Override
            public void onBootLoaderProgressChange(int progress, float speed) {
                if (progressListener != null) {
                    progressListener.onBootloaderProgressChange(progress, speed);
                }
            }

            @Override
            public void onStackProgressChange(int progress, float speed) {
                if (progressListener != null) {
                    progressListener.onStackProgressChanged(progress, speed);
                }
            }

            @Override
            public void onAppProgressChange(int progress, float speed) {
                if (progressListener != null) {
                    progressListener.onAppProgressChanged(progress, speed);
                }
            }
        });
        device.executeTask(task, new BluetoothTaskWithExtra.OnCompletion() {
            @Override
            public void onCompletion(BluetoothTask.BluetoothTaskResponse response, Object extra) {
                /***VIBRACION***/
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                // extra is cast to the update response without a null check, so the task is
                // expected to always supply it.
                TESA_LockUpdateResponse updateResponse = (TESA_LockUpdateResponse) extra;
                if (updateResponse.getUpdateResp() == TESA_LockUpdateResponse.UpdateResp.SUCCESS) {
                    // Vibrator.vibrate returns at once. On failure, the 500 ms sleep gives a 250
                    // ms pulse, a 250 ms gap and a second pulse, and the sleep blocks whatever
                    // thread runs this callback.
                    vibrator.vibrate(250);
                } else {
                    vibrator.vibrate(250);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    vibrator.vibrate(250);
                }
                // Called after the vibration pattern has been started, with no null check on
                // completedListener.
                completedListener.onUpdateCompleted(response, updateResponse);
            }
        }, progressListener);
    }

    /**
     * The task is built before the rebind, and the rebind still comes before executeTask, so
     * dataReady is cleared before the lock can send its seed.
     */
    void openLock(final Context context, final CommandPayload payload, final TESALockCompletionCallback callback, BluetoothTask.OnProgressChanged progress) throws TesaLockException {
        final LockOpenTask task = new LockOpenTask(context, this, payload);
        refreshBinding();

        device.executeTask(task, new BluetoothTaskWithExtra.OnCompletion() {
            @Override
            public void onCompletion(BluetoothTask.BluetoothTaskResponse response, Object extra) {
                /*** VIBRACION ***/
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                final LockOpenResponse lockOpenResponse = (LockOpenResponse) extra;

                //GUARDAR BASE DE DATOS DE APERTURA
                if (lockOpenResponse.getSource() != LockOpenTask.OpenState.TIMED_OUT && lockOpenResponse.getExtraData() != null && lockOpenResponse.getExtraData().length > 0) {
                    DataBaseHelper.saveOpeningReport(context, payload.getName(), lockOpenResponse);

                    // Every stored report is read back, not just the one saved above, and all of
                    // them are uploaded in one batch.
                    final ArrayList reports = DataBaseHelper.getOpeningReports(context);
                    OpeningsUploadTask uploadTask = new OpeningsUploadTask(reports);
                    uploadTask.setListener(new OpeningsUploadTask.UploadListener() {
                        @Override
                        public void onSuccess() {
                            //ELIMINAR BASE DE DATOS DE APERTURAS
                            DataBaseHelper.deleteOpeningReports(context, reports);
                        }

                        @Override
                        public void onFailure() {
                            // After a failed upload the reports stay in the database, and a retry
                            // job is scheduled only on API 21 or higher.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                JobReportLockData.scheduleJob(context);
                            }
                        }
                    });

                    uploadTask.execute();
                }

                // Only OPENED gives a single pulse; every other state, TIMED_OUT included, gives
                // the double pulse.
                if (lockOpenResponse.getSource() == LockOpenTask.OpenState.OPENED) {
                    vibrator.vibrate(250);
                } else {
                    vibrator.vibrate(250);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    vibrator.vibrate(250);
                }

                // The caller is notified last, after the report is stored, the upload has been
                // started and the vibration has been triggered.
                callback.onCompletion(response, lockOpenResponse);
            }
        }, progress);
    }

    /**
     * Passes null as the progress listener. openLock rebinds again, so the listeners are
     * registered twice in a row.
     */
    void openLockQuietly(final Context context, final CommandPayload payload, final TESALockCompletionCallback callback) throws TesaLockException {
        refreshBinding();
        openLock(context, payload, callback, null);
    }

    ScannedDevice getDevice() {
        return device;
    }

    /**
     * Hashes all 20 buffer bytes with SHA-1, giving 20 bytes, and appends the salt's bytes in the
     * platform default charset. A 10-character ASCII salt makes a 30-byte input, and MD5 of that
     * gives a 16-byte AES-128 key. All 20 buffer bytes are hashed however many the last
     * notification filled.
     */
    private byte[] encryptPayload(byte[] toEncrypt, String salt) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        synchronized (notifyBuffer) {
            digest.update(notifyBuffer, 0, notifyBuffer.length);
        }

        byte[] hash = digest.digest();
        byte[] saltBytes = salt.getBytes();
        byte[] saltedHash = new byte[hash.length + saltBytes.length];
        System.arraycopy(hash, 0, saltedHash, 0, hash.length);
        System.arraycopy(saltBytes, 0, saltedHash, hash.length, saltBytes.length);
        digest = MessageDigest.getInstance("MD5");
        digest.update(saltedHash);
        byte[] key = digest.digest();
        return HexManager.aesEncrypt(key, toEncrypt);
    }

    /**
     * Waits for the seed, encrypts with the client salt and reports the result as hex through
     * onClientEncrypted.
     */
    byte[] encryptClient(byte[] data) {
        waitForNotification();
        try {
            data = encryptPayload(data, "CLIENT_SALT_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onClientEncrypted(HexManager.byteArrayToString(data));
        }
        return data;
    }

    /**
     * Uses the same salt as encryptKeyNotify and gives the same output for the same buffer, but
     * tells no listener.
     */
    byte[] encryptKey(byte[] data) {
        waitForNotification();
        try {
            data = encryptPayload(data, "KEY_SALT_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    byte[] encryptKeyNotify(byte[] data) {
        waitForNotification();
        try {
            data = encryptPayload(data, "KEY_SALT_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onKeyEncrypted(HexManager.byteArrayToString(data));
        }
        return data;
    }

    /**
     * Uses its own OTA salt, so it derives a different key from the same seed, yet it reports
     * through onKeyEncrypted like the key variant.
     */
    byte[] encryptOta(byte[] data) {
        waitForNotification();
        try {
            data = encryptPayload(data, "OTA_SALT_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onKeyEncrypted(HexManager.byteArrayToString(data));
        }
        return data;
    }

    private void waitForNotification() {
        // Waits at most 8000 ms for the seed notification; an interrupt ends the wait.
        final long startTime = System.currentTimeMillis();
        // Polls every 2 ms. On timeout it returns without any signal, and the caller goes on to
        // hash whatever the buffer holds.
        while (!dataReady.get() && System.currentTimeMillis() < startTime + 8000) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Catching the exception clears the thread's interrupt status, so it is set again
                // here for code further up the stack.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public String toString() {
        return "TESA_Lock{" +
                "device=" + device.getAdvertisedName() +
                '}';
    }

    Date getConnectedAt() {
        return connectedAt;
    }

    void setConnectedAt(Date connectedAt) {
        this.connectedAt = connectedAt;
    }

    /**
     * Order of preference: the lock-name characteristic (already trimmed), then the device-name
     * characteristic, then the advertised name. The last two are trimmed here.
     */
    String getLockName() {
        if (lockName != null) {
            return lockName;
        }
        return (deviceName != null ? deviceName : getDevice().getAdvertisedName()).trim();
    }

    /**
     * Receives hex strings: each raw authorization notification, and the output of the encrypt
     * methods except encryptKey.
     */
    interface DataListener {
        void onNotify(String hexString);

        void onClientEncrypted(String hexString);

        void onKeyEncrypted(String hexString);
    }
}
