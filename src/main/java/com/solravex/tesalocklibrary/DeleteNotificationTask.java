package com.solravex.tesalocklibrary;

import android.content.Context;

class DeleteNotificationTask extends WebServiceTask {
    DeleteNotificationTask(Context context) {
        // Uses the device id read at construction. onlyPath skips the "LOCKS/ws/" prefix.
        super("notification/" + LockPreferences.getDeviceId(context), HttpRequestTask.HttpMethod.DELETE, true);
    }
}
