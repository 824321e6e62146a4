/*
 * Extends BluetoothTask with a result value and an optional completion callback. Subclasses
 * implement getResult. When the task finishes, onPostExecute first runs the parent's handling and
 * then passes both the task response and getResult() to the registered listener, if one is set.
 * The constructors only forward to the matching parent constructor.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import android.app.Activity;
import android.content.Context;

public abstract class BluetoothTaskWithExtra extends BluetoothTask {
    /**
     * Null means no callback is made. A later setOnCompletionListener call replaces the earlier
     * listener.
     */
    public OnCompletion completionListener;
    public BluetoothTaskWithExtra(Activity context) {
        super(context);
    }

    public void setOnCompletionListener(OnCompletion listener) {
        completionListener = listener;
    }
    public BluetoothTaskWithExtra(Activity context, Long connectionTimeout) {
        super(context, connectionTimeout);
    }

    /**
     * The parent's handling runs before the listener, so the listener sees the task's state after
     * the parent has processed the response.
     */
    @Override
    public void onPostExecute(BluetoothTaskResponse bluetoothTaskResponse) {
        super.onPostExecute(bluetoothTaskResponse);

        if (completionListener != null) {
            completionListener.onCompletion(bluetoothTaskResponse, getResult());
        }
    }

    public BluetoothTaskWithExtra(Activity context, Long connectionTimeout, Long disconnectTimeout) {
        super(context, connectionTimeout, disconnectTimeout);
    }

    public BluetoothTaskWithExtra(Context context) {
        super(context);
    }

    public BluetoothTaskWithExtra(Context context, Long connectionTimeout) {
        super(context, connectionTimeout);
    }

    public BluetoothTaskWithExtra(Context context, Long connectionTimeout, Long disconnectTimeout) {
        super(context, connectionTimeout, disconnectTimeout);
    }

    /**
     * Read at completion time from onPostExecute, after the parent's onPostExecute has run.
     */
    public  abstract Object getResult();

    /**
     * The listener field is raw and getResult returns Object, so T is not checked against the
     * actual result type.
     */
    public interface OnCompletion<T> {
        public void onCompletion(BluetoothTaskResponse result, T value);
    }
}
