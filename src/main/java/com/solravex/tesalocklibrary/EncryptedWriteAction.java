/*
 * Writes a value to the lock's info characteristic. The value is passed through the owning
 * LockConnection's encryptClient when the framework asks for the bytes to write, not when the
 * action is built.
 */
package com.solravex.tesalocklibrary;

import com.bratevio.bluetoothlowenergy.tasks.ActionWriteCharacteristic;

final class EncryptedWriteAction extends ActionWriteCharacteristic {
    private LockConnection owner;
    private byte[] value;

    EncryptedWriteAction(LockConnection owner, byte[] value) {
        super(owner.getDevice(), LockConnection.serviceUuid, LockConnection.infoCharUuid);
        this.owner = owner;
        this.value = value;
    }

    @Override
    public byte[] getValueToWrite() {
        if (owner != null){ return owner.encryptClient(value); }
        else return value;
    }
}
