/*
 * Downloads a plan by id with a GET outside the LOCKS/ws/ prefix and decodes its "Plan" hex string
 * into bytes for the listener. A static flag shared by every instance is set while a request runs.
 */
package com.solravex.tesalocklibrary;

import com.bratevio.bluetoothlowenergy.hexUtil.HexManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

class PlanDownloadTask extends WebServiceTask {
    interface PlanListener{
        void onPlanReceived(byte[] plan);
        void onError();
    }

    /**
     * Shared across instances and true from the start of request until it returns. isLoading
     * returns the object itself, not a copy of its value.
     */
    private static final AtomicBoolean loading = new AtomicBoolean(false);

    private PlanListener planListener;

    @Override
    protected Object doInBackground(Object[] params) {
        return request(java.util.Arrays.copyOf(params, params.length, JSONObject[].class));
    }

    PlanDownloadTask(DatabaseSite site, String planId) {
        super("plan/" + planId, HttpRequestTask.HttpMethod.GET,true);
    }

    public static AtomicBoolean isLoading() {
        return loading;
    }

    @Override
    protected final JSONObject request(JSONObject... params) {
        loading.set(true);
        JSONObject jsonResult = super.request(params);

        //Obtain content
        if (jsonResult.has("")){
            try {
                // An array reply arrives under the empty-string key, and its first element is
                // used.
                jsonResult = jsonResult.getJSONArray("").getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean result = false;

        // A reply without a "Plan" string ends in onError instead.
        try {
            byte[] plan = HexManager.hexStringToByteArray(jsonResult.getString("Plan"));
            if (planListener != null)
                planListener.onPlanReceived(plan);
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!result && planListener != null)
            planListener.onError();

        loading.set(false);
        return jsonResult;
    }

    public void setPlanListener(PlanListener planListener) {
        this.planListener = planListener;
    }
}
