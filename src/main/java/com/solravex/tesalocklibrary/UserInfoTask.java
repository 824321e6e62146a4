/*
 * Requests user information by POSTing the email and the device's default language code, for
 * example "en", to user?app_id=2 under LOCKS/ws/. The raw reply is returned unchanged.
 */
package com.solravex.tesalocklibrary;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class UserInfoTask extends WebServiceTask {
    private final String email;

    @Override
    protected Object doInBackground(Object[] params) {
        return request(java.util.Arrays.copyOf(params, params.length, JSONObject[].class));
    }

    UserInfoTask(String email) {
        super("user?app_id=2");
        this.email = email;
    }

    /**
     * Any arguments are ignored. Locale.getDefault is read when the request runs, not when the
     * task is built.
     */
    @Override
    protected JSONObject request(JSONObject... jsonObjects) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("email", email);
            payload.put("languaje", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.request(payload);
    }
}
