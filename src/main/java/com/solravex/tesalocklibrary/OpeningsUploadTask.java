/*
 * Uploads stored opening reports in one POST and reports success only for HTTP 201.
 * uploadPendingOpenings reads all reports from DataBaseHelper and runs the task in the background.
 * It passes that same list for deletion once the upload succeeds, so a failed upload leaves the
 * reports for a later call.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class OpeningsUploadTask extends WebServiceTask {
    interface UploadListener{
        void onSuccess();
        void onFailure();
    }

    /**
     * Fixed at construction; request sends these and ignores its own arguments.
     */
    private final ArrayList<DatabaseSiteOpeningReport> openings;

    private UploadListener listener;

    OpeningsUploadTask(ArrayList<DatabaseSiteOpeningReport> openingReports){
        /*If there is only one opening, it is sent with the plain openings service,
         but if there are more than one it is sent with the multiple = true parameter*/
        super(openingReports.size() <= 1 ? "openings" : "openings?multiple=true", HttpRequestTask.HttpMethod.POST, true);
        this.openings = openingReports;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return request(java.util.Arrays.copyOf(params, params.length, JSONObject[].class));
    }

    static void uploadPendingOpenings(final Context context){
        final ArrayList<DatabaseSiteOpeningReport> reports = DataBaseHelper.getOpeningReports(context);
        // No task is created when there are no reports.
        if (reports.size() > 0) {
            final OpeningsUploadTask task = new OpeningsUploadTask(reports);
            task.setListener(new UploadListener() {
                @Override
                public void onSuccess() {
                    DataBaseHelper.deleteOpeningReports(context, reports);
                }

                @Override
                public void onFailure() {

                }
            });
            task.execute(new JSONObject[0]);
        }
    }

    /**
     * Each report's toJson becomes one element. With one report sendRequest sends a single object,
     * and with several it sends a JSON array, matching the path chosen in the constructor. The
     * listener runs on the background thread. A 201 reply with an empty body counts as failure,
     * because HttpRequestTask turns an empty body with any status but 200 into responseCode 666.
     */
    @Override
    protected final JSONObject request(JSONObject... params) {
        JSONObject[] array = new JSONObject[openings.size()];

        for (int i = 0; i < openings.size(); i++)
            array[i] = openings.get(i).toJson();

        JSONObject result = super.request(array);
        boolean successful = false;
        if (result.has("responseCode")) {
            try {
                int responseCode = result.getInt("responseCode");
                if (responseCode == 201)
                    successful = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (listener != null){
            if (successful)
                listener.onSuccess();
            else
                listener.onFailure();
        }

        return result;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }
}
