package com.bratevio.bluetoothlowenergy.tasks;

import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * One step run by BluetoothTask on an executor; actionWeight scales its 0-100 progress within the
 * task's total weight.
 */
public abstract class BluetoothAction implements Callable<BluetoothAction.BluetoothActionResult> {

    public boolean skipAction = false;
    public final ScannedDevice device;
    /**
     * Set when call() starts; overrideTimeout rejects changes from then on.
     */
    public boolean hasStarted = false;

    public final float actionWeight;

    public static enum BluetoothActionResult {
        COMPLETED,
        TIMED_OUT,
        FAILED,
        PARTIAL_RESULT,
        SEND_NEXT_CMD,
        FAILED_NOT_DISCONNECT
    }

    public onProgressChangeListener progressListener;

    public BluetoothAction(ScannedDevice device, float actionWeight) {
        this.actionWeight = actionWeight;
        this.device = device;
    }

    public interface onProgressChangeListener {
        void reportProgress(float progress); //0-100
    }

    /**
     * Initialised while the base constructor runs, before subclass fields are assigned, so an
     * override of getTimeoutInMs() must not read instance fields.
     */
    public int timeoutMs = getTimeoutInMs();

    public int getTimeoutInMs() {
        return 30 * 1000;
    }

    /**
     * Use this instead of getTimeoutInMs(), which is called once at the creation of the class to
     * prevent discrepancies with the value from this function and the value of the last trigger of this function.
     *
     * @return Get the timeout set at the beginning of the class, and not while the action is running. Thus,
     * changes to the function getTimeoutInMs() are not taken into consideration when calling this.
     */
    public final int getTimeoutMs() {
        return timeoutMs;
    }

    public float getActionWeight() {
        return actionWeight;
    }

    /**
     * Empty by default; BluetoothTask merges these maps and passes them to the connect action it
     * adds itself.
     */
    public HashMap<UUID, List<UUID>> getRequiredCharacteristics() {
        return new HashMap<>();
    }

    public boolean isSkipAction() {
        return skipAction;
    }

    public void setOnProgressChangeListener(onProgressChangeListener listener) {
        this.progressListener = listener;
    }

    public void setSkipAction(boolean skip) {
        this.skipAction = skip;
    }

    public abstract BluetoothActionResult bluetoothCall() throws Exception;

    /**
     * Runs only when bluetoothCall() returned without throwing.
     */
    public void afterBluetoothCall() {
    }

    @Override
    public final BluetoothActionResult call() throws Exception {
        hasStarted = true;
        BluetoothActionResult result = BluetoothActionResult.COMPLETED;
        if (!skipAction) {
            result = bluetoothCall();

            afterBluetoothCall();
        }

        return result;
    }

    public final void reportProgress(float progress) {
        // Values below 0 or above 100 are both reported as 100.
        if (0 > progress || progress > 100) {
            progress = 100;
        }
        if (progressListener!= null){
            progressListener.reportProgress(progress);
        }
    }
}
