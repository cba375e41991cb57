/*
 * Runs one HTTP request per construction off the main thread and hands the parsed JSON result to a
 * delegate, together with a key chosen by the caller. The constructor copies the parameters into a
 * map and posts executeRequest to the main looper, which starts a DownloadResponse AsyncTask. Its
 * background step uses POST when parameters were given and GET otherwise. onPostExecute then maps
 * the outcome to a status string. The worker and its task share url, key, requestParam and the
 * isRequesting flag, and cancelRequest acts on the last task started.
 */
package fidel.com.myrakshak.Communication;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommunicationWorker {

    /**
     * These method names are passed to setRequestMethod and compared in makeHttpRequest to pick a
     * branch.
     */
    public static final String CALL_POST = "POST", CALL_GET = "GET";

    private HashMap<String, String> requestParam;
    private CommunicationWorkerDelegate delegate;
    private DownloadResponse downloadTask;

    private String url, key;

    private boolean isRequesting = false;

    /**
     * Used for both the connect and the read timeout, in milliseconds, so each waits up to 30
     * seconds.
     */
    private static final int TIMEOUT = 30000;

    public CommunicationWorker(String Url, ArrayList<String[]> requestParams, String Key, CommunicationWorkerDelegate dele) {

        // Without a delegate the fields stay unset and no request is scheduled, so isRequesting
        // stays false.
        if (dele == null) return;

        delegate = dele;
        url = Url;
        key = Key;

        // Request parameters
        if (requestParams != null) {
            // Each entry is a key/value pair, and a duplicate key keeps its last value. A non-null
            // but empty list still gives an empty map, which later selects POST with an empty
            // body.
            requestParam = new HashMap<>();
            for (int i = 0; i < requestParams.size(); i++) {
                String[] param = requestParams.get(i);
                requestParam.put(param[0], param[1]);
            }
        }

        // AsyncTask.execute must be called on the main thread, so posting there lets the
        // constructor be called from any thread. The request starts after the current main-thread
        // message finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executeRequest();
            }
        });

    }

    /**
     * Returns false only when no task has been started yet. Otherwise it asks the latest task to
     * cancel, interrupting its thread, and returns true even if that task already finished.
     */
    public boolean cancelRequest() {

        boolean bReturn = true;

        if (downloadTask != null) {
            downloadTask.cancel(true);
        } else {
            bReturn = false;
        }

        return bReturn;

    }

    /**
     * Each call replaces downloadTask, so cancelRequest can reach only the most recent task.
     */
    public void executeRequest() {
        downloadTask = new DownloadResponse();
        downloadTask.execute(new String[]{});
    }

    public boolean isRequesting() {
        return isRequesting;
    }

//region AsyncTask Class
    private class DownloadResponse extends AsyncTask<String, Void, String> {

        /**
         * Written on the background thread and read on the main thread in onPostExecute. On
         * success, response holds the parsed JSONObject or JSONArray.
         */
        private Exception ex = null;
        private Object response = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the background work starts and cleared in
            // onPostExecute or onCancelled.
            isRequesting = true;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                if (requestParam != null) {
                    response = makeHttpRequest(new URL(url), CommunicationWorker.CALL_POST, requestParam);
                } else {
                    response = makeHttpRequest(new URL(url), CommunicationWorker.CALL_GET, null);
                }
                // The returned string is ignored, because onPostExecute reads the outcome from the
                // ex and response fields.
                return "";

            } catch (UnsupportedEncodingException ex_encoding) {

                ex_encoding.printStackTrace();
                ex = ex_encoding;
                return null;

            } catch (IOException ex_io) {

                ex_io.printStackTrace();
                ex = ex_io;
                return null;

            } catch (Exception ex_other) {

                ex_other.printStackTrace();
                ex = ex_other;
                return null;

            } finally {
                // Runs on every path, after the return value has been chosen.
                System.gc();
            }
        }

        private Object makeHttpRequest(URL url, String method, HashMap<String, String> reqParams) throws Exception {

            HttpURLConnection urlConnection = null;

            // POST writes the parameters as a form-encoded body before the response is requested.
            if (CommunicationWorker.CALL_POST.equals(method)) {

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(TIMEOUT);
                urlConnection.setConnectTimeout(TIMEOUT);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod(CommunicationWorker.CALL_POST);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                if (reqParams != null) {
                    writer.write(getPostDataString(reqParams));
                }

                // The body is finished by closing the writer; the request is sent when
                // getResponseCode is called below.
                writer.flush();
                writer.close();
                os.close();

            } else if (CommunicationWorker.CALL_GET.equals(method)) {

                // The form string is URL-encoded a second time before being put after the path as
                // the query.
                if (reqParams != null) {

                    String query = getPostDataString(reqParams);
                    query = URLEncoder.encode(query, "utf-8");
                    if (!query.equals("")) {
                        url = new URL(url.getPath() + "?" + query);
                    }

                }

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(TIMEOUT);
                urlConnection.setConnectTimeout(TIMEOUT);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod(CommunicationWorker.CALL_GET);

            }

            int responseCode = 0;

            if (urlConnection != null) {
                responseCode = urlConnection.getResponseCode();
            }

            StringBuilder response = new StringBuilder();

            // Only a 200 body is read. Any other code leaves response empty, which fails both JSON
            // parses and ends in the parse exception. Line breaks are dropped as the lines are
            // joined.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                String line;
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(
                                urlConnection.getInputStream()));

                while ((line = br.readLine()) != null) {
                    response.append(line);
                }

            }

            urlConnection.disconnect();

            // Tries an object first and then an array, so a body of [1,2] gives a JSONArray,
            // {"a":1} gives a JSONObject, and an empty body ends in "Response parse exception".
            try {
                try {
                    return new JSONObject(response.toString());
                } catch (JSONException e_jObj) {
                    try {
                        return new JSONArray(response.toString());
                    } catch (JSONException e_jAry) {
                        // Neither an object nor an array; falls through to the parse exception
                    }
                }
            } catch (Exception ex) {
                Log.e("CommunicationWorker",
                        "Exception converting result: " + ex.toString());
            }

            throw new Exception("Response parse exception");
        }

        /**
         * Joins key=value pairs with '&', with both sides URL-encoded as UTF-8. For example, {a:
         * "x y", b: "1"} gives a=x+y&b=1, in HashMap iteration order, which is not fixed. An empty
         * map gives an empty string.
         */
        private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {

            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            return result.toString();

        }

        @Override
        protected void onPostExecute(String s) {

            // Any recorded exception, including the parse failure after a non-200 or non-JSON
            // reply, reaches the delegate as RESPONSE_EXCEPTION with the exception object.
            if (ex != null) {

                try {
                    // A JSONException thrown by the delegate is printed and swallowed, so
                    // isRequesting is still cleared below.
                    delegate.gotResponse(ex, CommunicationWorkerDelegate.RESPONSE_EXCEPTION, key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {

                if (response != null) {

                    try {
                        delegate.gotResponse(response, CommunicationWorkerDelegate.RESPONSE_SUCCESS, key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    try {
                        delegate.gotResponse(null, CommunicationWorkerDelegate.RESPONSE_FAIL, key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            // Cleared only after the delegate returns, so during its callback the delegate still
            // sees isRequesting as true.
            isRequesting = false;

        }

        @Override
        protected void onCancelled() {
            // A cancelled task gets this call instead of onPostExecute, and no delegate callback.
            isRequesting = false;
        }

    }
//endregion

}
