/*
 * Base for Bluetooth tasks whose actions all work through one shared LockConnection. When the
 * framework hands over the device it chose, getActions first binds that device to the connection.
 * It then asks the subclass to build its action list against that connection.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import com.bratevio.bluetoothlowenergy.ScannedDevice;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothAction;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothTaskWithExtra;

import java.util.List;

abstract class ActionsTask extends BluetoothTaskWithExtra {
    private final LockConnection owner;

    public ActionsTask(Context context, LockConnection owner, long connectTimeout, long taskTimeout) {
        super(context, connectTimeout, taskTimeout);
        this.owner = owner;
    }

    @Override
    public final List<BluetoothAction> getActions(ScannedDevice deviceToConnectTo) {
        // Binding happens before createActions, because actions such as EncryptedWriteAction call
        // owner.getDevice() in their constructors.
        owner.bindDevice(deviceToConnectTo);
        return createActions(owner);
    }

    protected abstract List<BluetoothAction> createActions(LockConnection owner);

}
