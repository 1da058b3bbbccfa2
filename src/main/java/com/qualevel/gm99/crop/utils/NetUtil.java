/*
 * One static call performs a whole request. It builds a URL-encoded form body from the map and
 * POSTs it on a new thread to SERVER_URL plus "/api/" plus the endpoint name. It then parses the
 * reply as JSON and hands it to the callback on the main thread.
 */
package com.qualevel.gm99.crop.utils;

import android.os.Handler;
import android.os.Looper;

import com.qualevel.gamesdk.crop.SDKConfig;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Requests to the platform server: a form POST on a worker thread, answered on the main thread.
 */
public class NetUtil {
    public interface DataCallback<T> {
        void callbackSuccess(T response);

        void callbackError(String error);
    }

    public static void post(final String api, final Map<String, String> fields, final DataCallback<JSONObject> callback) {
        // Created on the caller's thread but bound to the main looper, so callbacks can touch
        // views whichever thread called post.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        // Keys and values are encoded as UTF-8 form text and joined with &:
                        // {account="a b"} gives account=a+b, and a null value is sent as the text
                        // "null".
                        body.append(body.length() == 0 ? "" : "&")
                                .append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(SDKConfig.SERVER_URL + "/api/" + api).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    // Enabling output makes HttpURLConnection send a POST.
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    // A non-2xx status makes getInputStream throw, and a body that is not a JSON
                    // object fails in the JSONObject constructor; both end in callbackError.
                    final JSONObject answer = new JSONObject(IOUtils.toString(conn.getInputStream(), "UTF-8"));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.callbackSuccess(answer);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Every failure, timeouts included, reaches the callback as a single
                            // string prefixed with "Network error: ".
                            callback.callbackError("Network error: " + e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }
}
