/*
 * Writes commands to one characteristic and waits for answers that arrive as notifications, one
 * command at a time, until the subclass's parseResult says to stop. A listener set on the device
 * parses each notification into a shared one-slot result and releases a semaphore. The calling
 * thread sends a command whenever that result is SEND_NEXT_CMD, then blocks on the semaphore with
 * a timeout. Progress is a running weight sum divided by getTotalWeight, fed by the launch,
 * first-command, per-notification and completion weights.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import com.bratevio.bluetoothlowenergy.CharacteristicNotFoundException;
import com.bratevio.bluetoothlowenergy.OnCharacteristicChangedListener;
import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class ActionWriteCharacteristicWithNotifyResponse extends ActionWriteCharacteristic {


    public final UUID notifyServiceUuid;
    public final UUID notifyCharacteristicUuid;

    /**
     * -1 means no override. bluetoothCall uses this only when above 0, so a value of 0 also keeps
     * the 10-second default.
     */
    public long customTimeout = -1;
    public TimeUnit timeoutUnit = TimeUnit.MILLISECONDS;

    public double accumulatedWeight = 0.0;

    public static final TimeUnit defaultTimeoutUnit = TimeUnit.SECONDS;

    public ActionWriteCharacteristicWithNotifyResponse(ScannedDevice device, UUID serviceUuid, UUID characteristicUuid, UUID notifyServiceUuid, UUID notifyCharacteristicUuid) {
        super(device, serviceUuid, characteristicUuid);
        this.notifyServiceUuid = notifyServiceUuid;
        this.notifyCharacteristicUuid = notifyCharacteristicUuid;
    }

    public ActionWriteCharacteristicWithNotifyResponse(ScannedDevice device, float actionWeight, UUID serviceUuid, UUID characteristicUuid, UUID notifyServiceUuid, UUID notifyCharacteristicUuid) {
        super(device, actionWeight, serviceUuid, characteristicUuid);
        this.notifyServiceUuid = notifyServiceUuid;
        this.notifyCharacteristicUuid = notifyCharacteristicUuid;
    }

    /**
     * With only notify UUIDs given, the same service and characteristic both receive the writes
     * and send the notifications.
     */
    public ActionWriteCharacteristicWithNotifyResponse(ScannedDevice device, UUID notifyServiceUuid, UUID notifyCharacteristicUuid) {
        super(device, notifyServiceUuid, notifyCharacteristicUuid);
        this.notifyServiceUuid = notifyServiceUuid;
        this.notifyCharacteristicUuid = notifyCharacteristicUuid;
    }

    public ActionWriteCharacteristicWithNotifyResponse(ScannedDevice device, float actionWeight, UUID notifyServiceUuid, UUID notifyCharacteristicUuid) {
        super(device, actionWeight, notifyServiceUuid, notifyCharacteristicUuid);
        this.notifyServiceUuid = notifyServiceUuid;
        this.notifyCharacteristicUuid = notifyCharacteristicUuid;

    }

    public abstract BluetoothActionResult parseResult(byte[] content);

    /**
     * Adds the given weight to the accumulated one and reports the resulting progress.
     */
    public void addProgressWeight(double weight) {
        // With the default weights, launch adds 30 and gives 19, plus 66 gives 62, a
        // notification's 30 gives 81, and the completion's 30 gives 100. Extra notifications can
        // push the sum past the total, which reportProgress turns into 100.
        reportProgress((int) Math.round((accumulatedWeight += weight) / getTotalWeight() * 100));
    }

    @Override
    public BluetoothActionResult bluetoothCall() throws Exception {

        // Starts with no permits, so the first tryAcquire blocks until the listener releases one
        // or the wait times out.
        final Semaphore waitForResponseSignal = new Semaphore(0);
        // A one-element array lets the listener's anonymous class write the result; starting at
        // SEND_NEXT_CMD makes the loop send the first command.
        final BluetoothActionResult[] result = {BluetoothActionResult.SEND_NEXT_CMD};

        runLaunchProcedure();
        addProgressWeight(getLaunchWeight());

        // Registered before the first write, so the answer to that write can reach parseResult.
        device.setOnCharacteristicInternalListener(notifyServiceUuid, notifyCharacteristicUuid, new OnCharacteristicChangedListener<byte[]>() {
            @Override
            public void characteristicChangedTo(byte[] value) {
                result[0] = parseResult(value);

                // Weight is added for every notification, partial ones included, before deciding
                // whether to wake the waiting thread.
                addProgressWeight(getWeightAfterCMD());

                // Only release the waiting thread once a result has been parsed
                if (result[0] != null) {
                    waitForResponseSignal.release();
                }
            }

            @Override
            public byte[] parseContent(byte[] content) {
                // Hands the raw bytes to characteristicChangedTo unchanged.
                return content;
            }
        });

        addProgressWeight(getLaunchedFirstCommandWeight());

        try {
            // Keeps sending packets while the result asks for the next command.
            // On a partial result nothing is sent and the thread keeps waiting for the notification.
            while (result[0] == BluetoothActionResult.PARTIAL_RESULT
                    || result[0] == BluetoothActionResult.SEND_NEXT_CMD) {

                if (result[0] == BluetoothActionResult.SEND_NEXT_CMD) {
                    // getValueToWrite is called once per command, so a subclass can return
                    // different bytes for each step.
                    byte[] writtenValue  = this.getValueToWrite();
                    try {
                        device.sendWriteCharacteristicRequest(serviceUuid, characteristicUuid, writtenValue);
                        onWriteCompleted();
                    }catch (CharacteristicNotFoundException e) {
                        handleCharacteristicNotFound(e);
                        return getActionResultAfterCharacteristicNotFound();
                    }
                }

                boolean continueWithThreadUnblocked = false;
                // Each wait lasts 10 seconds unless overrideTimeout set a positive value, in which
                // case its unit is used too.
                long timeout = 10;
                TimeUnit unit = defaultTimeoutUnit;
                if(customTimeout>0){
                    timeout = customTimeout;
                    unit = timeoutUnit;
                }
                while(!continueWithThreadUnblocked) {
                    if (waitForResponseSignal.tryAcquire(timeout, unit)) {
                        if(result[0] == BluetoothActionResult.PARTIAL_RESULT){
                            // Skips setting the flag, so the inner loop waits again with a fresh
                            // timeout for the next notification without sending anything.
                            continue;
                        }else if(result[0] == BluetoothActionResult.SEND_NEXT_CMD){

                        } else{
                            // Any other parsed result, a failure included, ends the action as is.
                            addProgressWeight(getCompletedCommandWeight());
                        }
                    } else {
                        // No notification within the timeout disconnects the device and sets
                        // TIMED_OUT, which ends the outer loop.
                        device.disconnect();
                        result[0] = BluetoothActionResult.TIMED_OUT;
                    }
                    continueWithThreadUnblocked = true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait, as when BluetoothTask cancels the action after its own time
            // limit, ends the action as FAILED.
            result[0] = BluetoothActionResult.FAILED;
        }


        return result[0];
    }

    /**
     * Both overloads reject negative values and any change once call() has set hasStarted. This
     * one keeps the current timeoutUnit, which is milliseconds unless changed earlier.
     */
    public void overrideTimeout(long customTimeout) {
        if (customTimeout < 0) {
            throw new IllegalArgumentException("The amount of milliseconds to timeout bluetoothActions has to be more than 0. Received " + customTimeout);
        }
        if (hasStarted) {
            throw new IllegalStateException("The bluetooth activity has started already, the timeout cannot be changed at this state");
        }
        this.customTimeout = customTimeout;
    }

    public void overrideTimeout(long customTimeout, TimeUnit unit) {
        if (customTimeout < 0) {
            throw new IllegalArgumentException("The amount of milliseconds to timeout bluetoothActions has to be more than 0. Received " + customTimeout);
        }
        if (hasStarted) {
            throw new IllegalStateException("The bluetooth activity has started already, the timeout cannot be changed at this state");
        }
        this.customTimeout = customTimeout;
        this.timeoutUnit = unit;

    }

    @Override
    public HashMap<UUID, List<UUID>> getRequiredCharacteristics() {
        // Adds the notify characteristic to the write characteristic the parent already lists,
        // with no duplicate when both are the same.
        HashMap<UUID, List<UUID>> requiredCharacteristics = super.getRequiredCharacteristics();
        List<UUID> characteristics = new ArrayList<>();
        if (requiredCharacteristics.containsKey(notifyServiceUuid))
            characteristics = requiredCharacteristics.get(notifyServiceUuid);
        if (!characteristics.contains(notifyCharacteristicUuid))
            characteristics.add(notifyCharacteristicUuid);
        requiredCharacteristics.put(notifyServiceUuid, characteristics);
        return requiredCharacteristics;
    }
}
