package com.bratevio.bluetoothlowenergy;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;
import java.util.UUID;

/**
 * Wraps a platform characteristic together with the subscription state taken from its 0x2902
 * descriptor. The state stays NOT_AVAILABLE until that descriptor is seen.
 */
public class GeoBluetoothCharacteristic {

    public static final UUID CHARACTERISTIC_DECLARATION_UUID = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 in the Bluetooth base UUID range is the Client Characteristic Configuration
     * descriptor, whose value enables notify or indicate.
     */
    public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothGattCharacteristic characteristic;

    /**
     * ScannedDevice's subscribe methods return early while this is NOT_AVAILABLE.
     */
    public BLEGattCallback.SubscriptionState subscriptionState = BLEGattCallback.SubscriptionState.NOT_AVAILABLE;

    public BluetoothGattDescriptor notificationDescriptor = null;

    public GeoBluetoothCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;

        this.characteristic.getPermissions();
    }

    public int getPermissions() {
        return 255;
    }

    public BLEGattCallback.SubscriptionState getSubscriptionState() {
        return subscriptionState;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public BluetoothGattDescriptor getNotificationDescriptor() {
        return notificationDescriptor;
    }

    public java.util.UUID getUUID() {
        return characteristic.getUuid();
    }

    public void setSubscriptionState(BLEGattCallback.SubscriptionState subscriptionState) {
        this.subscriptionState = subscriptionState;
    }

    /**
     * Este método comprueba cual es el descriptor de la notificación de una caracteristica para poderla subscribir a ella
     */
    public void updateNotificationDescriptor(BluetoothGattDescriptor descriptor) {
        //para las declaraciones de las caracteristicas  se parsean los permisos de las caracteristicas
        if (descriptor.getUuid().equals(CHARACTERISTIC_DECLARATION_UUID)) {
            byte[] data = descriptor.getValue();
            final int permissionCode = data != null ? data[0] : 0;
        } else if (descriptor.getUuid().equals(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID)) {
            // Stored before the value checks so the descriptor can be used for subscribing even
            // when its value matches none of the cases below.
            notificationDescriptor = descriptor;
            //para los descriptores de refresco se guarda este acceso a la caracteristica
            if (descriptor.getValue() == null || Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                // Only null, the disable value and the two enable arrays change the state. Any
                // other value keeps the previous state.
                subscriptionState = BLEGattCallback.SubscriptionState.NOT_SUBSCRIBED;
            } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscriptionState = BLEGattCallback.SubscriptionState.SUBSCRIBED_TO_NOTIFY;
            } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                subscriptionState = BLEGattCallback.SubscriptionState.SUBSCRIBED_TO_INDICATE;
            }
        }
    }
}
