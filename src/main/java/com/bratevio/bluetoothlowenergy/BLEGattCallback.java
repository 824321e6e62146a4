/*
 * Connection and GATT results come in from the Bluetooth stack, while the public methods send
 * writes, subscriptions and MTU requests through the stored gatt. The order is fixed. A connection
 * starts service discovery, discovery rebuilds gattContent and sets servicesDiscovered, and only
 * after that can lookups, writes and subscriptions find their characteristics. Callbacks are kept
 * per service and characteristic in two-level maps, each guarded by locking its outer map.
 * writeSemaphore links one waiting write to its confirmation.
 */
package com.bratevio.bluetoothlowenergy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The GATT callback of one connection of a ScannedDevice: once connected it discovers the
 * services, fills gattContent and tells onConnectedListener; it passes on characteristic changes
 * and reads, descriptor reads and writes, MTU changes and the disconnection.
 */
public class BLEGattCallback extends BluetoothGattCallback {

    /**
     * NOT_AVAILABLE is what descriptorUpdated reports for a characteristic missing from
     * gattContent; the other states come from GeoBluetoothCharacteristic.getSubscriptionState.
     */
    public enum SubscriptionState {NOT_AVAILABLE, NOT_SUBSCRIBED, SUBSCRIBED_TO_NOTIFY, SUBSCRIBED_TO_INDICATE}

    public interface CharacteristicChangedCallback {
        void onCharacteristicChanged(UUID serviceUUID, UUID characteristicUUID, byte[] data);
    }

    public interface OnConnectedListener {
        void onConnected(BluetoothGatt gatt);
    }

    public interface WriteCallback {
        default void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }
    }

    public interface DescriptorCallback {
        default void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    }

    public interface SubscribeCallback {
        void onDescriptorUpdated(BluetoothGatt gatt, SubscriptionState state);
    }

    public interface CharacteristicReadCallback {
        default void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        }
    }

    /**
     * The device whose listeners hear the disconnection and MTU changes; set by connectInternal.
     */
    public ScannedDevice device;
    /**
     * Replaced on every connection state change and null until the first one; findCharacteristic,
     * subscribe and requestMtu treat null as not connected.
     */
    public BluetoothGatt gatt;
    /**
     * Service UUID to characteristic UUID to characteristic, filled when the services are
     * discovered: all of them, or only specificCharacteristicsToRead when that is set.
     */
    public final HashMap<UUID, HashMap<UUID, GeoBluetoothCharacteristic>> gattContent = new HashMap<>();
    /**
     * The default ATT MTU of Bluetooth LE; only a successful onMtuChanged replaces it.
     */
    public int mtu = 23;
    public final HashMap<UUID, HashMap<UUID, CharacteristicReadCallback>> readCallbacks = new HashMap<>();
    public final HashMap<UUID, HashMap<UUID, SubscribeCallback>> subscribeCallbacks = new HashMap<>();
    /**
     * Retries a connection attempt that fails before the services are discovered.
     */
    public boolean keepTrying;
    /**
     * Service UUID to the characteristic UUIDs to keep; null keeps everything. It is read only in
     * onServicesDiscovered, so it must be set before discovery to take effect.
     */
    public HashMap<UUID, List<UUID>> specificCharacteristicsToRead;
    /**
     * Null skips the priority request; any value other than HIGH or LOW asks for the balanced
     * priority.
     */
    public ScannedDevice.CONNECTION_INTERVAL connectionInterval;
    public CharacteristicChangedCallback characteristicChangedCallback;
    public OnConnectedListener onConnectedListener;
    public WriteCallback writeCallback;
    public DescriptorCallback descriptorCallback;
    public boolean servicesDiscovered = false;
    /**
     * Set by writeCharacteristicWithTimeout and released by onCharacteristicWrite; each call
     * replaces it, so only the latest waiting write is tracked.
     */
    public Semaphore writeSemaphore;

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        this.gatt = gatt;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (connectionInterval != null) {
                gatt.requestConnectionPriority(connectionInterval == ScannedDevice.CONNECTION_INTERVAL.HIGH ? BluetoothGatt.CONNECTION_PRIORITY_HIGH
                        : connectionInterval == ScannedDevice.CONNECTION_INTERVAL.LOW ? BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
                        : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            }
            // Its result comes to onServicesDiscovered, which sets servicesDiscovered and calls
            // onConnectedListener.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // If the connection drops with a failing status before discovery finishes, it is
            // retried on the same gatt without closing it, and no disconnect listener hears the
            // drop; while servicesDiscovered is true, every disconnection goes on to close.
            if (keepTrying && !servicesDiscovered && status != BluetoothGatt.GATT_SUCCESS) {
                gatt.connect();
                return;
            }
            // A closed gatt cannot be reused; the device's state is set to DISCONNECTED before its
            // listener runs, so the listener already sees the final state.
            gatt.close();
            ScannedDevice.setConnectionState(device, ScannedDevice.BLEConnectionState.DISCONNECTED);
            ScannedDevice.OnGattDisconnectedListener listener = ScannedDevice.getGattDisconnectedListener(device);
            if (listener != null) {
                listener.onDisconnected(gatt);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery disconnects; the drop then comes back through
        // onConnectionStateChange, where keepTrying may reconnect.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            gatt.disconnect();
            return;
        }
        // The map is locked while it is rebuilt so that getCharacteristic, which takes the same
        // lock, never sees it half filled; clearing it first drops entries from an earlier
        // discovery.
        synchronized (gattContent) {
            gattContent.clear();
            for (BluetoothGattService service : gatt.getServices()) {
                HashMap<UUID, GeoBluetoothCharacteristic> characteristics = new HashMap<>();
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // With a filter, a characteristic is kept only when its service is a key and
                    // that service's list holds its UUID: for {S1:[C1]}, S1/C1 is kept, S1/C2 is
                    // skipped and all of S2 is skipped.
                    if (specificCharacteristicsToRead != null && !(specificCharacteristicsToRead.containsKey(service.getUuid())
                            && specificCharacteristicsToRead.get(service.getUuid()).contains(characteristic.getUuid()))) {
                        continue;
                    }
                    GeoBluetoothCharacteristic geoCharacteristic = new GeoBluetoothCharacteristic(characteristic);
                    // Each descriptor is offered to updateNotificationDescriptor; the one it keeps
                    // is the descriptor that subscribe later writes.
                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        geoCharacteristic.updateNotificationDescriptor(descriptor);
                    }
                    characteristics.put(characteristic.getUuid(), geoCharacteristic);
                }
                // Services left with no kept characteristic are left out, so lookups on them
                // return null rather than finding an empty map.
                if (!characteristics.isEmpty()) {
                    gattContent.put(service.getUuid(), characteristics);
                }
            }
        }
        // Set only after gattContent is complete, so onConnected can already look up and write
        // characteristics.
        servicesDiscovered = true;
        if (onConnectedListener != null) {
            onConnectedListener.onConnected(gatt);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristicChangedCallback != null) {
            characteristicChangedCallback.onCharacteristicChanged(characteristic.getService().getUuid(), characteristic.getUuid(), value);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Used where the platform passes no value argument; the bytes are read from the
        // characteristic object instead.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    /**
     * A value read reaches the read callback of its characteristic and, like a change, the
     * device's characteristic listeners.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // A failed read reaches neither the read callback nor characteristicChangedCallback.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        CharacteristicReadCallback readCallback = getCallback(readCallbacks, characteristic.getService().getUuid(), characteristic.getUuid());
        if (readCallback != null) {
            readCallback.onCharacteristicRead(gatt, characteristic, value);
        }
        onCharacteristicChanged(gatt, characteristic, value);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (writeCallback != null) {
            writeCallback.onCharacteristicWrite(gatt, characteristic, status);
        }
        // The semaphore is released whatever the status, so a waiting
        // writeCharacteristicWithTimeout returns on any confirmation. The field is read once, so a
        // replacement between the null check and the release cannot slip in.
        Semaphore semaphore = writeSemaphore;
        if (semaphore != null) {
            semaphore.release();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        descriptorUpdated(gatt, descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (descriptorCallback != null) {
            descriptorCallback.onDescriptorWrite(gatt, descriptor, status);
        }
        // descriptorCallback hears the write first; the subscribe callback then hears the
        // resulting state.
        descriptorUpdated(gatt, descriptor);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // A failed MTU change keeps the old mtu and tells no listener.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        this.mtu = mtu;
        ScannedDevice.OnMTUChangedListener listener = ScannedDevice.getMtuChangedListener(device);
        if (listener != null) {
            listener.onMTUChanged(mtu);
        }
    }

    /**
     * Refreshes the subscription state of the descriptor's characteristic and tells its subscribe
     * callback.
     */
    public void descriptorUpdated(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        UUID serviceUUID = characteristic.getService().getUuid();
        // Stays NOT_AVAILABLE for a characteristic outside gattContent, for example one filtered
        // out by specificCharacteristicsToRead; its subscribe callback is still told.
        SubscriptionState state = SubscriptionState.NOT_AVAILABLE;
        GeoBluetoothCharacteristic geoCharacteristic = getCharacteristic(serviceUUID, characteristic.getUuid());
        if (geoCharacteristic != null) {
            geoCharacteristic.updateNotificationDescriptor(descriptor);
            state = geoCharacteristic.getSubscriptionState();
        }
        SubscribeCallback subscribeCallback = getCallback(subscribeCallbacks, serviceUUID, characteristic.getUuid());
        if (subscribeCallback != null) {
            subscribeCallback.onDescriptorUpdated(gatt, state);
        }
    }

    public GeoBluetoothCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        synchronized (gattContent) {
            HashMap<UUID, GeoBluetoothCharacteristic> service = gattContent.get(serviceUUID);
            return service == null ? null : service.get(characteristicUUID);
        }
    }

    /**
     * Locks the outer map, the same lock putCallback takes; returns null when either the service
     * or the characteristic has no entry.
     */
    public static <C> C getCallback(HashMap<UUID, HashMap<UUID, C>> callbacks, UUID serviceUUID, UUID characteristicUUID) {
        synchronized (callbacks) {
            HashMap<UUID, C> service = callbacks.get(serviceUUID);
            return service == null ? null : service.get(characteristicUUID);
        }
    }

    /**
     * Creates the service's inner map on first use; a second callback for the same pair replaces
     * the first.
     */
    public static <C> void putCallback(HashMap<UUID, HashMap<UUID, C>> callbacks, UUID serviceUUID, UUID characteristicUUID, C callback) {
        synchronized (callbacks) {
            if (!callbacks.containsKey(serviceUUID)) {
                callbacks.put(serviceUUID, new HashMap<UUID, C>());
            }
            callbacks.get(serviceUUID).put(characteristicUUID, callback);
        }
    }

    public BluetoothGattCharacteristic findCharacteristic(UUID serviceUUID, UUID characteristicUUID) throws CharacteristicNotFoundException {
        GeoBluetoothCharacteristic geoCharacteristic = getCharacteristic(serviceUUID, characteristicUUID);
        // A null gatt means no connection callback has come yet, so even a known characteristic is
        // reported as not found.
        if (geoCharacteristic == null || gatt == null) {
            throw new CharacteristicNotFoundException(serviceUUID, characteristicUUID);
        }
        return geoCharacteristic.getCharacteristic();
    }

    /**
     * Sends the write request; returns GATT_SUCCESS when it was sent and GATT_FAILURE otherwise.
     */
    public int writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] data) throws CharacteristicNotFoundException {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUUID, characteristicUUID);
        characteristic.setValue(data);
        // GATT_SUCCESS here only means the request was queued; the device's confirmation comes
        // later in onCharacteristicWrite.
        return gatt.writeCharacteristic(characteristic) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    /**
     * Writes and waits up to timeOut ms for the device to confirm the write.
     */
    public int writeCharacteristicWithTimeout(UUID serviceUUID, UUID characteristicUUID, byte[] data, int timeOut) throws CharacteristicNotFoundException, CharacteristicWriteTimeoutException {
        // The semaphore is installed before the write is sent, so a confirmation that arrives at
        // once is not lost. For example, with timeOut 3000 the request is queued, and if
        // onCharacteristicWrite does not come within 3000 ms the timeout exception is thrown.
        Semaphore semaphore = new Semaphore(0);
        writeSemaphore = semaphore;
        int result = writeCharacteristic(serviceUUID, characteristicUUID, data);
        try {
            // A request that could not be sent is not waited for and throws the timeout exception
            // at once, as does an interrupted wait.
            if (result == BluetoothGatt.GATT_SUCCESS && semaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
                return result;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        throw new CharacteristicWriteTimeoutException(characteristicUUID, timeOut);
    }

    public void setSubscribeCallback(UUID serviceUUID, UUID characteristicUUID, SubscribeCallback subscribeCallback) {
        putCallback(subscribeCallbacks, serviceUUID, characteristicUUID, subscribeCallback);
    }

    public void setCharacteristicReadCallback(UUID serviceUUID, UUID characteristicUUID, CharacteristicReadCallback readCallback) {
        putCallback(readCallbacks, serviceUUID, characteristicUUID, readCallback);
    }

    /**
     * Turns notifications of the characteristic on or off, writing its 0x2902 descriptor.
     */
    public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enabled) {
        subscribe(serviceUUID, characteristicUUID, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Like setCharacteristicNotification, with indications for a characteristic that indicates but
     * does not notify.
     */
    public void setCharacteristicSubscription(UUID serviceUUID, UUID characteristicUUID, boolean enabled) {
        GeoBluetoothCharacteristic geoCharacteristic = getCharacteristic(serviceUUID, characteristicUUID);
        // Indications are chosen only for INDICATE without NOTIFY: NOTIFY|INDICATE gives
        // notifications and INDICATE alone gives indications. An unknown characteristic falls back
        // to notifications, which subscribe then ignores.
        boolean indicate = geoCharacteristic != null
                && (geoCharacteristic.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (geoCharacteristic.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        subscribe(serviceUUID, characteristicUUID, enabled, indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void subscribe(UUID serviceUUID, UUID characteristicUUID, boolean enabled, byte[] enableValue) {
        GeoBluetoothCharacteristic geoCharacteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (geoCharacteristic == null || gatt == null) {
            return;
        }
        // Notifications are enabled locally first; without a descriptor the remote side is not
        // told. The written descriptor comes back through onDescriptorWrite, which updates the
        // subscription state.
        gatt.setCharacteristicNotification(geoCharacteristic.getCharacteristic(), enabled);
        BluetoothGattDescriptor descriptor = geoCharacteristic.getNotificationDescriptor();
        if (descriptor != null) {
            descriptor.setValue(enabled ? enableValue : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public void requestMtu(int mtu) {
        // Before the first connection callback this does nothing; a granted size arrives through
        // onMtuChanged.
        if (gatt != null) {
            gatt.requestMtu(mtu);
        }
    }
}
