/*
 * Builds the fixed action sequence for connecting to a scanned device. Each call to getActions
 * returns a new list holding three actions in this order: connect, read characteristics,
 * subscribe.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import android.app.Activity;

import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.ArrayList;
import java.util.List;

public class BluetoothTaskConnectToDevice extends BluetoothTask {
    public BluetoothTaskConnectToDevice(Activity context) {
        super(context);
    }

    /**
     * A fresh list is built on every call, so a caller may change it without affecting later
     * calls.
     */
    @Override
    public List<BluetoothAction> getActions(ScannedDevice device) {
        List <BluetoothAction> actions = new ArrayList<>();
        actions.add(new ActionConnectToDevice(context, device));
        actions.add(new ActionReadCharacteristics(device));
        actions.add(new ActionSubscribeToCharacteristics(device));
        return actions;
    }
}
