package com.bratevio.bluetoothlowenergy;

import java.util.UUID;

/**
 * The characteristic is not in the GATT content of the connected device.
 */
public class CharacteristicNotFoundException extends Exception {

    public CharacteristicNotFoundException(UUID serviceUUID, UUID characteristicUUID) {
        super("Characteristic " + characteristicUUID + " of service " + serviceUUID + " not found");
    }
}
