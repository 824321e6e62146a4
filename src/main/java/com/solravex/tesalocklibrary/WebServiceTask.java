/*
 * Base for the web service tasks: each builds an HttpRequestTask with a 20 s timeout and a fixed
 * login and password. request sends through it synchronously on the calling thread, which in an
 * executed task is the AsyncTask background thread. Subclasses override request to build bodies
 * and read replies.
 */
package com.solravex.tesalocklibrary;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

abstract class WebServiceTask extends AsyncTask {
    private final HttpRequestTask webService;

    /**
     * Copies the untyped AsyncTask arguments into a JSONObject array; an argument that is not a
     * JSONObject makes the copy throw ArrayStoreException.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return request(java.util.Arrays.copyOf(params, params.length, JSONObject[].class));
    }

    WebServiceTask(String path) {
        // The base URL is read once here, so later changes to it do not affect an existing task.
        webService = new HttpRequestTask(TESALockLib.getBaseUrl() + "LOCKS/ws/",
                path, 20000,
                "API_USER",
                "API_PASSWORD");
    }

    WebServiceTask(String path, HttpRequestTask.HttpMethod method) {
        webService = new HttpRequestTask(TESALockLib.getBaseUrl() + "LOCKS/ws/",
                path, 20000,
                "API_USER",
                "API_PASSWORD", method);
    }

    /**
     * When onlyPath is true, the LOCKS/ws/ prefix is dropped and path is appended straight to the
     * base URL.
     */
    WebServiceTask(String path, HttpRequestTask.HttpMethod method, boolean onlyPath){
        if (onlyPath)
            webService = new HttpRequestTask(TESALockLib.getBaseUrl(), path, 20000,
                    "API_USER",
                    "API_PASSWORD", method);
        else
            webService = new HttpRequestTask(TESALockLib.getBaseUrl() + "LOCKS/ws/", path, 20000,
                "API_USER",
                "API_PASSWORD", method);
    }

    protected JSONObject request(JSONObject... params) {
        return webService.sendRequest(params);
    }

    /**
     * True only for responseCode 200 with a result field other than RESULT_ERROR, so a 201 reply
     * counts as failure here. A missing responseCode throws JSONException inside and yields false.
     */
    protected boolean isSuccessful(JSONObject response) {
        boolean successful = false;
        try {
            if (response.getInt("responseCode") == 200
                    && response.has("result"))
                if (!response.getString("result").equals("RESULT_ERROR"))
                    successful = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return successful;
    }
}
