/*
 * Runs a subclass's list of actions against one device on the AsyncTask background thread, one
 * after another, and folds their results into one task response. When the device is disconnected
 * and the list does not start with a connect action, the list is wrapped with a connect action and
 * a closing disconnect action. That connect action is given the merged characteristics every
 * action requires. Each action is submitted to an executor and awaited with its own time limit,
 * and its 0 to 100 progress is weighted and combined into one percentage published to the UI
 * thread. The first result other than COMPLETED or PARTIAL_RESULT ends the run.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.bratevio.bluetoothlowenergy.BLEManager;
import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BluetoothTask extends AsyncTask<ScannedDevice, Integer, BluetoothTask.BluetoothTaskResponse> {

    public final Context context;

    /**
     * Null makes the added connect or disconnect action be built without a timeout argument.
     */
    public final Long connectTimeout;
    public final Long disconnectTimeout;

    public OnCompletion completionListener;

    /**
     * Sum of the weights of this run's actions, added connect and disconnect included; the
     * progress listeners divide by it.
     */
    public float totalWeight;

    public OnProgressChanged progressChangedListener;

    public void setOnCompletionListener(OnCompletion onCompletionListener) {
        this.completionListener = onCompletionListener;
    }

    public void setOnProgressChangedListener(OnProgressChanged onProgressChangedListener) {
        this.progressChangedListener = onProgressChangedListener;
    }

    public BluetoothTask(Activity activity) {
        this.context = activity;
        this.connectTimeout = null;
        this.disconnectTimeout = null;
    }

    /**
     * @param activity used to ask the user to enable bluetooth
     */

    public BluetoothTask(Activity activity, Long connectTimeout, Long disconnectTimeout) {
        this.context = activity;
        this.connectTimeout = connectTimeout;
        this.disconnectTimeout = disconnectTimeout;
    }



    public BluetoothTask(Context context) {
        this.context = context;
        this.connectTimeout = null;
        this.disconnectTimeout = null;
    }

    public BluetoothTask(Context context, Long connectTimeout) {
        this.context = context;
        this.connectTimeout = connectTimeout;
        this.disconnectTimeout = null;
    }

    public BluetoothTask(Context context, Long connectTimeout, Long disconnectTimeout) {
        this.context = context;
        this.connectTimeout = connectTimeout;
        this.disconnectTimeout = disconnectTimeout;
    }

    /**
     * Called once per run. The returned list must accept add, since connect and disconnect actions
     * are inserted into it when the device is disconnected.
     */
    public abstract List<BluetoothAction> getActions(ScannedDevice device);

    public enum BluetoothTaskResponse {
        COMPLETED,
        TIMED_OUT,
        FAILED,
        DISCONNECTED// <-- Use this if it is needed to know that you failed because you were disconnected
    }

    /**
     * Sum over actions of reported progress times weight, so dividing by totalWeight yields 0 to
     * 100.
     */
    public float accumulatedProgress;

    @Override
    public final BluetoothTaskResponse doInBackground(ScannedDevice... scannedDevices) {
        // Only an Activity can be passed to checkBluetoothStatusAndAsk, so a plain Context skips
        // that check.
        if (context instanceof Activity) {
            BLEManager.checkBluetoothStatusAndAsk((Activity) context);
        }

        accumulatedProgress = 0;
        // Only the first device is used; any further arguments are ignored.
        ScannedDevice currentDevice = scannedDevices[0];

        List<BluetoothAction> requiredActions = getActions(currentDevice);

        boolean disconnectAddedAutomatically = false;
        // An empty list also gets the connect and disconnect pair, so a run with no actions still
        // connects and disconnects a disconnected device.
        if (currentDevice.getConnectionState() == ScannedDevice.BLEConnectionState.DISCONNECTED &&
                (requiredActions.size() == 0 || !(requiredActions.get(0) instanceof ActionConnectToDevice))) {
            // The first list seen for a service is stored as is, and later actions'
            // characteristics are merged into that same list object.
            HashMap<UUID, List<UUID>> requiredCharacteristics = new HashMap<>();
            for (BluetoothAction action : requiredActions) {
                HashMap<UUID, List<UUID>> actionRequiredCharacteristics = action.getRequiredCharacteristics();
                for (UUID serviceId : actionRequiredCharacteristics.keySet()) {
                    List<UUID> characteristics = actionRequiredCharacteristics.get(serviceId);
                    if (!requiredCharacteristics.containsKey(serviceId)) {
                        requiredCharacteristics.put(serviceId, characteristics);
                        continue;
                    }
                    // Merge with the characteristics already required by previous actions
                    for (UUID characteristicId : characteristics)
                        if (!requiredCharacteristics.get(serviceId).contains(characteristicId))
                            requiredCharacteristics.get(serviceId).add(characteristicId);
                }
            }

            ActionConnectToDevice connectAction;
            if (connectTimeout == null) {
                connectAction = new ActionConnectToDevice(context, currentDevice);
            } else {
                connectAction = new ActionConnectToDevice(context, currentDevice, connectTimeout);
            }
            connectAction.setRequiredCharacteristics(requiredCharacteristics);
            requiredActions.add(0, connectAction);
            // Marks that this run opened the connection, so any failing result later disconnects
            // the device.
            disconnectAddedAutomatically = true;
            if (disconnectTimeout == null) {
                requiredActions.add(new ActionDisconnect(currentDevice));
            } else {
                requiredActions.add(new ActionDisconnect(currentDevice, disconnectTimeout));
            }
        }

        float totalWeight = 0f;
        for (int j = 0, requiredActionsSize = requiredActions.size(); j < requiredActionsSize; j++) {
            BluetoothAction action = requiredActions.get(j);
            totalWeight += action.getActionWeight();
        }

        this.totalWeight = totalWeight;
        // Each action is submitted and awaited before the next one, so actions never overlap even
        // with four threads; the executor is shut down whenever the run ends.
        ExecutorService executor = Executors.newFixedThreadPool(4);
        // Stays FAILED if no action runs, as when the device is already connected and the list is
        // empty.
        BluetoothTaskResponse result = BluetoothTaskResponse.FAILED;

        for(final BluetoothAction action : requiredActions) {
            // Last value this action reported, kept in an array so the listener can update it.
            // Reports become deltas, so a repeated value adds nothing.
            final float[] lastProgress = {0f};

            // A device that lost its link ends the run with DISCONNECTED, without a disconnect
            // call. Skipped actions and connect, disconnect, delay and wait-for-disconnect actions
            // still run.
            if (!action.isSkipAction() &&
                    currentDevice.getConnectionState() == ScannedDevice.BLEConnectionState.DISCONNECTED &&
                    !(action instanceof ActionConnectToDevice) &&
                    !(action instanceof ActionDisconnect) &&
                    !(action instanceof ActionDelay) &&
                    !(action instanceof ActionWaitForDisconnect)) {

                executor.shutdown();
                return BluetoothTaskResponse.DISCONNECTED;
            }
            action.setOnProgressChangeListener(new BluetoothAction.onProgressChangeListener() {
                @Override
                public void reportProgress(float progress) {
                    // With weights 20 and 40, the first action at 50 adds 1000 and publishes
                    // round(1000 / 60) = 17, and at 100 the total is 33. The second action at 50
                    // adds 2000 more, for 67. A lower report subtracts its difference.
                    accumulatedProgress += (progress - lastProgress[0]) * action.getActionWeight();
                    lastProgress[0] = progress;
                    int currentSteps = Math.round(accumulatedProgress / BluetoothTask.this.totalWeight);
                    publishProgress(currentSteps);
                }
            });

            Future<BluetoothAction.BluetoothActionResult> future = executor.submit(action);
            try {
                BluetoothAction.BluetoothActionResult actionResult;

                // Integer.MAX_VALUE means no limit; any other value bounds the wait in
                // milliseconds.
                if (!(action.getTimeoutMs() == Integer.MAX_VALUE)) {
                    try {
                        actionResult = future.get(action.getTimeoutMs(), TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        // cancel(true) interrupts the worker thread running the action, and the
                        // outcome is treated as TIMED_OUT.
                        future.cancel(true);
                        actionResult = BluetoothAction.BluetoothActionResult.TIMED_OUT;
                        e.printStackTrace();
                    }
                } else {
                    actionResult = future.get();
                }

                // PARTIAL_RESULT counts as success here; SEND_NEXT_CMD and FAILED_NOT_DISCONNECT
                // map to FAILED, like FAILED itself.
                if (actionResult != BluetoothAction.BluetoothActionResult.COMPLETED
                        && actionResult != BluetoothAction.BluetoothActionResult.PARTIAL_RESULT) {
                    if (actionResult == BluetoothAction.BluetoothActionResult.FAILED)
                        result = BluetoothTaskResponse.FAILED;
                    else if (actionResult == BluetoothAction.BluetoothActionResult.TIMED_OUT)
                        result = BluetoothTaskResponse.TIMED_OUT;
                    else
                        result = BluetoothTaskResponse.FAILED;

                    // The device is disconnected when this run connected it or the action returned
                    // FAILED. A TIMED_OUT or FAILED_NOT_DISCONNECT result on a connection the run
                    // did not open leaves it connected.
                    if (disconnectAddedAutomatically || (actionResult == BluetoothAction.BluetoothActionResult.FAILED))
                        currentDevice.disconnect();

                    executor.shutdown();
                    return result;
                } else {
                    // Set again by each successful action, so reaching the end returns COMPLETED.
                    result = BluetoothTaskResponse.COMPLETED;
                }
            } catch (InterruptedException | ExecutionException e) {
                // An action that throws, or an interrupted wait, ends the task as FAILED does.
                e.printStackTrace();
                future.cancel(true);
                currentDevice.disconnect();
                executor.shutdown();
                return BluetoothTaskResponse.FAILED;
            }
        }

        executor.shutdown();
        // Published once every action has completed, so listeners end on 100 even if rounding
        // stopped short of it.
        publishProgress(100);

        return result;
    }

    public interface OnCompletion {
        void onCompletion(BluetoothTaskResponse bluetoothTaskResponse);
    }

    @Override
    public void onPostExecute(BluetoothTaskResponse bluetoothTaskResponse) {
        super.onPostExecute(bluetoothTaskResponse);
        if (completionListener != null) {
            completionListener.onCompletion(bluetoothTaskResponse);
        }
    }

    @Override
    public final void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if (progressChangedListener != null) {
            //ensure this passes only once and a single value
            if (values[0] <= 100 && progressChangedListener.lastProgress != values[0]) {
                progressChangedListener.lastProgress = values[0];
                progressChangedListener.onProgressChange(values[0]);
            }
        }
    }

    public static abstract class OnProgressChanged {
        public int lastProgress = -1;

        public abstract void onProgressChange(int progress);
    }
}
