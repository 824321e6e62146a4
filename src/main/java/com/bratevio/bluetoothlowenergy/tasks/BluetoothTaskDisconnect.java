/*
 * Builds a one-step action list that disconnects the given device. Each getActions call returns a
 * new list holding a single ActionDisconnect for that device.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import android.app.Activity;

import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.ArrayList;
import java.util.List;

public class BluetoothTaskDisconnect extends BluetoothTask {

    public BluetoothTaskDisconnect(Activity context) {
        super(context);
    }

    @Override
    public List<BluetoothAction> getActions(ScannedDevice device) {
        List <BluetoothAction> actions = new ArrayList<>();
        actions.add(new ActionDisconnect(device));
        return actions;
    }
}
