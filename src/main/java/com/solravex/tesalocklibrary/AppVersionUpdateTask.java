/*
 * Sends a PUT to the device/appVersionUpdate web-service path with a small JSON body. The body
 * holds this install's device id and, when known, the app version. The id is read from
 * LockPreferences once, at construction. request builds the body and hands it to WebServiceTask.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tarea del web service que se encarga de enviar información sobre la versión de la aplicación.
 */
class AppVersionUpdateTask extends WebServiceTask {

    private final String appVersion;
    private final String deviceId;

    @Override
    protected Object doInBackground(Object[] params) { return request(java.util.Arrays.copyOf(params, params.length, JSONObject[].class)); }

    AppVersionUpdateTask(Context context, String appVersion) {
        super("device/appVersionUpdate",HttpRequestTask.HttpMethod.PUT);
        this.appVersion = appVersion;
        this.deviceId   = LockPreferences.getDeviceId(context);
    }

    @Override
    protected JSONObject request(JSONObject ... data){
        JSONObject object = new JSONObject();
        try {
            object.put("deviceId",deviceId);
            // A null version leaves the key out entirely rather than sending it with no value.
            if(appVersion != null)object.put("appVersion",appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.request(object);
    }
}
