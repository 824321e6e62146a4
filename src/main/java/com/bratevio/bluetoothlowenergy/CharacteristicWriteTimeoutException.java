package com.bratevio.bluetoothlowenergy;

import java.util.UUID;

/**
 * The device did not confirm a write within the given time.
 */
public class CharacteristicWriteTimeoutException extends Exception {

    public CharacteristicWriteTimeoutException(UUID characteristicUUID, int timeOut) {
        super("Write to characteristic " + characteristicUUID + " not confirmed within " + timeOut + " ms");
    }
}
