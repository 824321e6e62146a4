/*
 * Sends a POST to device/delete under the LOCKS/ws/ prefix, with a body holding only the device id
 * read from LockPreferences when the task is built.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteDeviceTask extends WebServiceTask {
    private final String deviceId;

    @Override
    protected Object doInBackground(Object[] params) {
        return request(java.util.Arrays.copyOf(params, params.length, JSONObject[].class));
    }

    DeleteDeviceTask(Context context) {
        super("device/delete", HttpRequestTask.HttpMethod.POST);
        this.deviceId = LockPreferences.getDeviceId(context);
    }

    /**
     * Any params passed in are ignored; the body is always built from deviceId.
     */
    @Override
    protected JSONObject request(JSONObject... params) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("deviceId", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.request(jsonObject);
    }
}
