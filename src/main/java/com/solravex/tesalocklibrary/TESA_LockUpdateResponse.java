package com.solravex.tesalocklibrary;

import com.bratevio.bluetoothlowenergy.tasks.BluetoothTask;

/**
 * Outcome of a firmware update. The update task also hands over the lock name and the revisions
 * read before and after the update; no caller reads them back.
 */
public class TESA_LockUpdateResponse {
    public enum UpdateResp {
        SUCCESS,
        FAILED,
        INVALID_UPDATE_FORMAT,
        INVALID_VERSION_FILE,
        AUTHENTICATION_FAILED,
        COULD_NOT_COMPLETE_FILE_TRANSFER_PLEASE_TRY_AGAIN
    }

    private final UpdateResp updateResp;

    /**
     * Without a recorded outcome, a completed task counts as SUCCESS and any other as FAILED.
     */
    TESA_LockUpdateResponse(BluetoothTask.BluetoothTaskResponse response, String lockName, String previousVersion, String currentVersion) {
        this(response, response == BluetoothTask.BluetoothTaskResponse.COMPLETED ? UpdateResp.SUCCESS : UpdateResp.FAILED, lockName, previousVersion, currentVersion);
    }

    TESA_LockUpdateResponse(BluetoothTask.BluetoothTaskResponse response, UpdateResp updateResp, String lockName, String previousVersion, String currentVersion) {
        this.updateResp = updateResp;
    }

    public UpdateResp getUpdateResp() {
        return updateResp;
    }
}
