// Plain stand-in for the lock device (a Bluetooth LE door lock), which can't be had here. It runs
// on Robolectric's Bluetooth shadows: it advertises like a lock to the LE scans the app starts
// (ShadowBluetoothLeScanner), accepts the app's GATT connection (ShadowBluetoothDevice's GATT
// connection interceptor, ShadowBluetoothGatt), serves the lock's services and characteristics,
// notifies a fresh seed once the app subscribes and answers the encrypted open command by the
// lock's rules. Its name, address, key, firmware revision and signal come from the "locks" section
// of the data file the web-service replacement uses (stubs/data/service.json).
package standin.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bratevio.bluetoothlowenergy.hexUtil.HexManager;
import com.solravex.tesalocklibrary.LockOpenResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One stand-in lock. {@link #install} sets up the locks of a data file once Robolectric has
 * started; {@link #setBluetoothEnabled} and {@link #setInRange} give the "Bluetooth off" and "no
 * lock in range" setups.
 */
public final class StandInLock {
    // The lock's GATT layout.
    static final UUID LOCK_SERVICE = UUID.fromString("9A0852AC-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID AUTH = UUID.fromString("9A085658-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID STATUS = UUID.fromString("9A085D10-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID EVENT = UUID.fromString("9A085E14-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID INFO = UUID.fromString("9A085AD6-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID LOCK_NAME = UUID.fromString("9A085F9A-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID FIRMWARE = UUID.fromString("9A08608A-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The salts the app and the lock share for the session keys.
    static final String CLIENT_SALT = "CLIENT_SALT_PLACEHOLDER";
    static final String KEY_SALT = "KEY_SALT_PLACEHOLDER";

    static final long ADVERTISING_INTERVAL_MS = 100;
    static final long RESPONSE_DELAY_MS = 20;
    /** Notification payload with the default MTU. */
    static final int CHUNK = 20;
    /** Answer states, as LockOpenTask.parseResponse reads them. */
    static final int REJECTED = 0;
    static final int OPENED = 1;
    /** First byte of a long answer (firmware 0520 and later); any value above 2. */
    static final int LONG_ANSWER = 3;

    private static final List<StandInLock> installed = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static volatile BluetoothAdapter adapter;
    private static Thread advertiser;
    /** The locks' side of the air: connection events and notifications reach the app from here. */
    private static ScheduledExecutorService radio;

    final String name;
    final String address;
    private final byte[] key;
    private final byte[] firmware;
    private final int rssi;
    private final byte[] advertisement;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
    private volatile boolean inRange = true;
    private LockLink link;

    private StandInLock(JSONObject data) throws JSONException {
        name = data.getString("name");
        address = data.getString("address");
        key = HexManager.hexStringToByteArray(data.getString("key"));
        firmware = HexManager.hexStringToByteArray(data.getString("firmware"));
        rssi = data.getInt("rssi");
        advertisement = advertisement(name);

        byte[] nameBytes = name.getBytes(StandardCharsets.ISO_8859_1);
        service(GENERIC_ACCESS, characteristic(DEVICE_NAME, BluetoothGattCharacteristic.PROPERTY_READ, nameBytes));
        service(DEVICE_INFO, characteristic(FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ, firmware));
        int notify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = notify | BluetoothGattCharacteristic.PROPERTY_WRITE;
        service(LOCK_SERVICE,
                characteristic(AUTH, notify, new byte[0]),
                characteristic(STATUS, write, new byte[0]),
                characteristic(EVENT, write, new byte[0]),
                characteristic(INFO, write, new byte[0]),
                characteristic(LOCK_NAME, BluetoothGattCharacteristic.PROPERTY_READ, nameBytes),
                characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ, firmware));

        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::accept);
    }

    /**
     * Sets up the locks of the data file's "locks" section (none when it has none), turns the
     * phone's Bluetooth on and starts advertising. Call once after Robolectric has started; a new
     * call replaces the locks of the last one.
     */
    public static synchronized List<StandInLock> install(Context context, File dataFile) throws IOException, JSONException {
        uninstall();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        setBluetoothEnabled(true);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray locks = data.optJSONArray("locks");
        for (int i = 0; locks != null && i < locks.length(); i++) {
            installed.add(new StandInLock(locks.getJSONObject(i)));
        }
        radio = Executors.newSingleThreadScheduledExecutor(runnable -> daemon(runnable, "stand-in lock radio"));
        advertiser = daemon(StandInLock::advertise, "stand-in lock advertiser");
        advertiser.start();
        return Collections.unmodifiableList(new ArrayList<>(installed));
    }

    /** Stops advertising and answering. */
    public static synchronized void uninstall() {
        if (advertiser != null) {
            advertiser.interrupt();
            advertiser = null;
        }
        if (radio != null) {
            radio.shutdownNow();
            radio = null;
        }
        for (StandInLock lock : installed) {
            ((ShadowBluetoothDevice) Shadow.extract(lock.device)).setGattConnectionInterceptor(null);
        }
        installed.clear();
    }

    /**
     * Turns the phone's Bluetooth on or off. Off, the app gets no LE scanner and no lock answers;
     * a lock connected at that moment is disconnected.
     */
    public static synchronized void setBluetoothEnabled(boolean enabled) {
        if (adapter == null) {
            adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setBleScanAlwaysAvailable(enabled);
        shadowAdapter.setEnabled(enabled);
        if (!enabled) {
            for (StandInLock lock : installed) {
                lock.dropLink();
            }
        }
    }

    /** Puts every installed lock in range of the phone or out of it. */
    public static synchronized void setInRange(boolean inRange) {
        for (StandInLock lock : installed) {
            lock.inRange = inRange;
            if (!inRange) {
                lock.dropLink();
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private void service(UUID uuid, BluetoothGattCharacteristic... members) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : members) {
            service.addCharacteristic(characteristic);
            characteristics.put(characteristic.getUuid(), characteristic);
        }
        services.add(service);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ
                | ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        characteristic.setValue(value);
        // Its client characteristic configuration descriptor; its value is set per connection.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /**
     * Flags (LE general discoverable, no BR/EDR), the complete list of 128-bit service UUIDs with
     * the lock service, and the complete local name.
     */
    static byte[] advertisement(String name) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        byte[] uuid = ByteBuffer.allocate(16)
                .putLong(LOCK_SERVICE.getMostSignificantBits()).putLong(LOCK_SERVICE.getLeastSignificantBits()).array();
        record.write(17);
        record.write(0x07);
        for (int i = uuid.length - 1; i >= 0; i--) {
            record.write(uuid[i]);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        return record.toByteArray();
    }

    /** Every interval, each lock in range is seen by the LE scans running (as the platform, on the main thread). */
    private static void advertise() {
        Handler main = new Handler(Looper.getMainLooper());
        while (!Thread.currentThread().isInterrupted()) {
            List<StandInLock> locks;
            synchronized (StandInLock.class) {
                locks = new ArrayList<>(installed);
            }
            BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
                List<ShadowBluetoothLeScanner.ScanParams> scans;
                try {
                    scans = new ArrayList<>(shadowScanner.getActiveScans());
                } catch (RuntimeException scanListChanging) {
                    scans = Collections.emptyList();
                }
                for (StandInLock lock : locks) {
                    if (!lock.inRange) {
                        continue;
                    }
                    ScanResult result = new ScanResult(lock.device, ScanRecord.parseFromBytes(lock.advertisement),
                            lock.rssi, SystemClock.elapsedRealtimeNanos());
                    for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
                        ScanCallback callback = scan.scanCallback();
                        if (callback != null && passes(scan.scanFilters(), result)) {
                            main.post(() -> {
                                if (stillScanning(shadowScanner, callback)) {
                                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                                }
                            });
                        }
                    }
                }
            }
            try {
                Thread.sleep(ADVERTISING_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A scan stopped before its result is delivered gets none (the scan threads change the list meanwhile). */
    private static boolean stillScanning(ShadowBluetoothLeScanner scanner, ScanCallback callback) {
        try {
            return scanner.getScanCallbacks().contains(callback);
        } catch (RuntimeException scanListChanging) {
            return false;
        }
    }

    private static boolean passes(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** The app's connectGatt: the lock in range answers with a connection, else nothing comes. */
    private void accept(BluetoothGatt gatt) {
        if (!inRange || !adapter.isEnabled()) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        LockLink newLink = new LockLink(this, gatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(newLink);
        synchronized (this) {
            link = newLink;
        }
        later(() -> shadowGatt.notifyConnection(address));
    }

    private void dropLink() {
        LockLink current;
        synchronized (this) {
            current = link;
        }
        if (current != null) {
            later(() -> ((ShadowBluetoothGatt) Shadow.extract(current.gatt)).notifyDisconnection(address));
        }
    }

    synchronized void closed(LockLink closed) {
        if (link == closed) {
            link = null;
        }
    }

    boolean isCurrent(LockLink candidate) {
        synchronized (this) {
            return link == candidate;
        }
    }

    static void later(Runnable event) {
        ScheduledExecutorService current = radio;
        if (current != null && !current.isShutdown()) {
            current.schedule(event, RESPONSE_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    BluetoothGattCharacteristic characteristic(UUID uuid) {
        return characteristics.get(uuid);
    }

    /** Sets every client characteristic configuration descriptor to the value the link gives it. */
    void configurations(Function<UUID, byte[]> valueOf) {
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            characteristic.getDescriptor(CCCD).setValue(valueOf.apply(characteristic.getUuid()));
        }
    }

    static byte[] newSeed() {
        byte[] seed = new byte[20];
        random.nextBytes(seed);
        return seed;
    }

    /**
     * The answer to an open command, in notifications: [state, message], or, from firmware 0520
     * on, [3, length high, length low, state, message] and then the opening data in chunks.
     */
    List<byte[]> answer(byte[] seed, byte[] client, byte[] command) {
        int state = REJECTED;
        LockOpenResponse.LockMessage message = LockOpenResponse.LockMessage.REJECTED_FORMAT_ERROR;
        if (seed != null && command.length > 0 && command.length % 16 == 0) {
            byte[] clear = decrypt(seed, KEY_SALT, command);
            if (Arrays.equals(clear, Arrays.copyOf(key, (key.length + 15) / 16 * 16))) {
                state = OPENED;
                message = LockOpenResponse.LockMessage.OPENED;
            } else {
                message = LockOpenResponse.LockMessage.REJECTED_PERMISSION_LACK;
            }
        }
        List<byte[]> notifications = new ArrayList<>();
        if (firmwareNumber() < 520) {
            notifications.add(new byte[]{(byte) state, (byte) message.ordinal()});
            return notifications;
        }
        // The lock's record of this opening: time (seconds, big-endian), state, message and the
        // first bytes of the client id the app authenticated with.
        byte[] record = ByteBuffer.allocate(14)
                .putInt((int) (System.currentTimeMillis() / 1000)).put((byte) state).put((byte) message.ordinal())
                .put(Arrays.copyOf(client == null ? new byte[0] : client, 8)).array();
        notifications.add(new byte[]{LONG_ANSWER, (byte) (record.length >> 8), (byte) record.length,
                (byte) state, (byte) message.ordinal()});
        for (int from = 0; from < record.length; from += CHUNK) {
            notifications.add(Arrays.copyOfRange(record, from, Math.min(record.length, from + CHUNK)));
        }
        return notifications;
    }

    private int firmwareNumber() {
        try {
            return Integer.parseInt(HexManager.byteArrayToString(firmware));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** AES with the session key: MD5 of the seed's SHA-1 followed by the salt. */
    static byte[] decrypt(byte[] seed, String salt, byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(seed);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(hash);
            md5.update(salt.getBytes(StandardCharsets.US_ASCII));
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5.digest(), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
