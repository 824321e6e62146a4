/*
 * Registers this device for a user by POSTing to device under LOCKS/ws/, and on success stores the
 * user's email and library mode in LockPreferences. The body is built from constructor values;
 * arguments passed to request are ignored.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterDeviceTask extends WebServiceTask {
    private final String confirmationCode;
    private final String email;
    private final String deviceId;
    private final int integrationId;
    private final LIBRARY_MODE mode;
    private final Context context;
    private final String appVersion;

    @Override
    protected Object doInBackground(Object[] params) {
        return request(java.util.Arrays.copyOf(params, params.length, JSONObject[].class));
    }

    RegisterDeviceTask(Context context, String email, String confirmationCode, int integrationId, String deviceId, LIBRARY_MODE mode, String appVersion) {
        super("device");
        this.context = context;
        this.email = email;
        this.confirmationCode = confirmationCode;
        this.integrationId = integrationId;
        this.deviceId = deviceId;
        this.mode = mode;
        this.appVersion = appVersion;
    }

    @Override
    protected JSONObject request(JSONObject... params) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("deviceId", deviceId);
            // Fixed values sent with every registration.
            payload.put("deviceType", 0);
            payload.put("app_id", 2);

            JSONObject usuario = new JSONObject();
            usuario.put("email", email);
            usuario.put("confirmationCode", confirmationCode);

            payload.put("fkUser", usuario);

            // An integrationId of 0 leaves fkIntegration out of the body.
            if (this.integrationId != 0) {
                JSONObject integration = new JSONObject();
                integration.put("integrationId", integrationId);
                payload.put("fkIntegration", integration);
            }

            // Omitted when null.
            if (appVersion != null)
                payload.put("appVersion", appVersion);

        } catch (JSONException e) {
            // If a put fails, the body built so far is still sent.
            e.printStackTrace();
        }

        JSONObject result = super.request(payload);

        // Preferences change only when isSuccessful holds, meaning status 200 with a result other
        // than RESULT_ERROR.
        if (isSuccessful(result)) {
            LockPreferences.setUserEmail(context, email);
            LockPreferences.setLibraryMode(context, mode);
        }

        return result;
    }
}
