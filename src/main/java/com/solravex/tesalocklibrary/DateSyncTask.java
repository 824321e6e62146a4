/*
 * Fetches or updates a last-activity date through the web-service base task. An int mode of 0
 * selects a GET on a per-user path, and any other value selects a PUT on the device path. The
 * constructor reads the user email and device id from LockPreferences once. request ignores its
 * arguments and sends a body holding the device id plus an fkUser object with the email.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task gets/sets the last activity date.
 */
class DateSyncTask extends WebServiceTask {

    private final String userEmail;
    private final String deviceId;

    DateSyncTask(Context ctx, int getOrSetDate) {
        // The path and HTTP method come from static helpers because the arguments to super are
        // evaluated before any field of this object is assigned.
        super(buildPath(ctx, getOrSetDate), httpMethod(getOrSetDate));
        this.userEmail = LockPreferences.getUserEmail(ctx);
        this.deviceId = LockPreferences.getDeviceId(ctx);
    }

    @Override
    protected JSONObject request(JSONObject... params) {

        JSONObject entity = new JSONObject();

        try {
            entity.put("deviceId", this.deviceId);
            JSONObject user = new JSONObject();
            user.put("email", this.userEmail);
            entity.put("fkUser", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.request(entity);
    }

    private static String buildPath(Context ctx, int getOrSetDate) {
        String path;
        if (getOrSetDate == 0) {
            // The path ends with the value of LockPreferences.getUserEmail, the same value sent as
            // the user's email.
            path = "user/lastActivity/" + LockPreferences.getUserEmail(ctx);
        } else {
            path = "device/lastActivityDate/";
        }
        return path;
    }

    private static HttpRequestTask.HttpMethod httpMethod(int getOrSetDate) {
        return ((getOrSetDate == 0) ? HttpRequestTask.HttpMethod.GET : HttpRequestTask.HttpMethod.PUT);
    }
}
