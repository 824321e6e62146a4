// Part of the plain stand-in for the lock device (see StandInLock): one GATT connection between
// the app and a stand-in lock. It takes the place of the app's BluetoothGattCallback on
// Robolectric's ShadowBluetoothGatt, hands the callbacks on to the app's, and plays the lock's
// side of the session: the subscriptions the app writes, the seed, the client id and the open
// command.
package standin.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class LockLink extends BluetoothGattCallback {
    private final StandInLock lock;
    final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    /** Characteristics whose notifications the app has turned on in this connection. */
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private volatile byte[] seed;
    private volatile byte[] client;

    LockLink(StandInLock lock, BluetoothGatt gatt, BluetoothGattCallback app) {
        this.lock = lock;
        this.gatt = gatt;
        this.app = app;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The lock forgets the session; the app's cached descriptor values go with the link.
            notifying.clear();
            seed = null;
            client = null;
            if (lock.isCurrent(this)) {
                lock.configurations(uuid -> null);
            }
            lock.closed(this);
        }
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Discovery leaves the descriptor values unknown to the app; reading them then gives what
        // the lock holds for this connection.
        lock.configurations(uuid -> null);
        app.onServicesDiscovered(gatt, status);
        lock.configurations(uuid -> (notifying.contains(uuid)
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE).clone());
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        boolean seedDue = false;
        if (StandInLock.CCCD.equals(descriptor.getUuid())) {
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            byte[] value = descriptor.getValue();
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                seedDue = notifying.add(characteristic) && characteristic.equals(StandInLock.AUTH);
            } else {
                notifying.remove(characteristic);
            }
        }
        app.onDescriptorWrite(gatt, descriptor, status);
        if (seedDue) {
            // A fresh seed for the session keys, once the app listens on the auth characteristic.
            StandInLock.later(() -> {
                seed = StandInLock.newSeed();
                notify(StandInLock.AUTH, seed);
            });
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final byte[] written = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
        final UUID uuid = characteristic.getUuid();
        app.onCharacteristicWrite(gatt, characteristic, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        StandInLock.later(() -> {
            if (uuid.equals(StandInLock.INFO)) {
                // The client id the app authenticates with, under the client salt.
                byte[] current = seed;
                client = current == null || written.length % 16 != 0 ? null
                        : StandInLock.decrypt(current, StandInLock.CLIENT_SALT, written);
            } else if (uuid.equals(StandInLock.STATUS)) {
                // The open command; the answer comes on the auth characteristic.
                for (byte[] notification : lock.answer(seed, client, written)) {
                    notify(StandInLock.AUTH, notification);
                }
            }
        });
    }

    /** A notification from the lock, sent only while the app listens on that characteristic. */
    private void notify(UUID uuid, byte[] value) {
        if (!lock.isCurrent(this) || !notifying.contains(uuid)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = lock.characteristic(uuid);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value.clone());
    }

    // Everything else reaches the app as the shadow sends it.

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        app.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        app.onCharacteristicRead(gatt, characteristic, value, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        app.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        app.onDescriptorRead(gatt, descriptor, status, value);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        app.onMtuChanged(gatt, mtu, status);
    }
}
