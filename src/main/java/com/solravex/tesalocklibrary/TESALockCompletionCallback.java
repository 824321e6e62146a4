/*
 * Adapts the completion callback of a Bluetooth task to a simpler callback. The final onCompletion
 * forwards the task response with the source and message taken from the LockOpenResponse; the
 * payload and extra data are not passed on.
 */
package com.solravex.tesalocklibrary;

import com.bratevio.bluetoothlowenergy.tasks.BluetoothTask;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothTaskWithExtra;

public abstract class TESALockCompletionCallback implements BluetoothTaskWithExtra.OnCompletion<LockOpenResponse> {

    @Override
    public final void onCompletion(BluetoothTask.BluetoothTaskResponse response, LockOpenResponse result) {
        onResponseReceived(response, result.getSource(), result.getMessage());
    }

    public abstract void onResponseReceived(BluetoothTask.BluetoothTaskResponse response, LockOpenTask.OpenState source, LockOpenResponse.LockMessage message);

}
