/*
 * Sends one HTTP request with a JSON body and Basic authentication, and returns the reply as a
 * JSONObject that carries responseCode. WebServiceTask calls sendRequest directly on its own
 * thread; doInBackground only serves AsyncTask execution. Array replies are wrapped under an
 * empty-string key. Any URL, I/O or JSON failure yields an object whose responseCode is 666, so
 * callers that check for 200 or 201 see a failure.
 */
package com.solravex.tesalocklibrary;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class HttpRequestTask extends AsyncTask {
    enum HttpMethod {
        POST,
        GET,
        PUT,
        DELETE
    }

    private final String baseUrl;
    private final String authHeader;
    private final String path;
    private final int timeoutMs;
    private final HttpMethod method;

    @Override
    protected Object doInBackground(Object[] params) {
        return sendRequest((JSONObject[]) params);
    }

    /**
     * Defaults the method to POST. The header value is the Base64 of "login:password" without line
     * wrapping; for login a and password b it is YTpi.
     */
    protected HttpRequestTask(String baseUrl, String path, int timeoutInMs, String apiLogin, String apiPassword) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.timeoutMs = timeoutInMs;
        this.authHeader = Base64.encodeToString((apiLogin + ":" + apiPassword).getBytes(), Base64.NO_WRAP);
        this.method = HttpMethod.POST;
    }

    protected HttpRequestTask(String baseUrl, String path, int timeoutInMS, String apiLogin, String apiPassword, HttpMethod method){
        this.baseUrl = baseUrl;
        this.path = path;
        this.timeoutMs = timeoutInMS;
        this.authHeader = Base64.encodeToString((apiLogin + ":" + apiPassword).getBytes(), Base64.NO_WRAP);
        this.method = method;
    }

    protected final JSONObject sendRequest(JSONObject... objects) {
        // The path is appended with no separator added, so any slash between them must already be
        // in baseUrl or path.
        String uriStr = baseUrl + path;

        try {
            URL url = new URL(uriStr);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Any method other than POST, PUT or DELETE is sent as GET.
            if (method == HttpMethod.POST)
                connection.setRequestMethod("POST");
            else if (method == HttpMethod.PUT)
                connection.setRequestMethod("PUT");
            else if (method == HttpMethod.DELETE)
                connection.setRequestMethod("DELETE");
            else
                connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            if (authHeader != null)
                connection.setRequestProperty("Authorization", "Basic " + authHeader);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("charset", "utf-8");


            // Only POST and PUT carry a body. One object is sent as itself, two or more are sent
            // as a JSON array in argument order, and none sends no body.
            if (method == HttpMethod.POST || method == HttpMethod.PUT){
                String postData = null;
                if (objects.length == 1)
                    postData = objects[0].toString();
                else if (objects.length > 1) {
                    JSONArray array = new JSONArray();
                    for (JSONObject object : objects)
                        array.put(object);

                    postData = array.toString();
                }

                if (postData != null){
                    byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
                    int postDataLength = postDataBytes.length;
                    // The connect timeout is set only on this path. A failure while writing is
                    // printed, and the response is still read.
                    connection.setConnectTimeout(timeoutMs);
                    connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);

                    try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) {
                        output.write(postDataBytes);
                        output.flush();
                        output.close();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            int status = connection.getResponseCode();
            // For a failed status getErrorStream returns the reply body, so a 404 body is read
            // from there; otherwise the normal stream is used.
            InputStream is = connection.getErrorStream() == null ?
                    connection.getInputStream() : connection.getErrorStream();

            BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(bufferedInputStream, "utf-8"));
            StringBuffer content = new StringBuffer();

            String line = null;
            // readLine drops line breaks, so the lines are joined without them.
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }

            String json = content.toString();
            JSONObject responseObject = null;

            // A 200 with an empty body becomes result "" with responseCode 200, which
            // WebServiceTask.isSuccessful accepts. Any other status with an empty body makes the
            // tokenizer below throw JSONException and ends with responseCode 666.
            if (status == 200 && json.isEmpty()){
                responseObject = new JSONObject();
                responseObject.put("result", "");
                responseObject.put("responseCode", status);
                return responseObject;
            }

            // The first parse only finds the value's type; the text is then parsed again into the
            // stored form.
            Object jsonContents = new JSONTokener(json).nextValue();

            // An object reply is kept as is, while an array reply is stored under an empty-string
            // key that PlanDownloadTask unwraps.
            if (jsonContents instanceof JSONObject)
                responseObject = new JSONObject(json);
            else if (jsonContents instanceof JSONArray)
                responseObject = new JSONObject().put("" ,new JSONArray(json));

            // A bare string, number or boolean reply yields an object holding only responseCode.
            if (responseObject == null)
                responseObject = new JSONObject();

            responseObject.put("responseCode", status);

            return responseObject;

        } catch (MalformedURLException e) {
            Log.e("WebServiceTask" , "Uri malformed: " + uriStr);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("WebServiceTask" , "IOException: " + uriStr);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("WebServiceTask" , "JSONException: " + uriStr);
            e.printStackTrace();
        }

        // Reached only after a caught failure.
        try {
            JSONObject err = new JSONObject().put("responseCode", 666);
            Log.e("WebServiceTask" , err.toString());
            return err;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
