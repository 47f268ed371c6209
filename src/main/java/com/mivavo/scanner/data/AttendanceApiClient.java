/*
 * Sends JSON POST requests to a route on the paired server through one Volley queue and reports
 * each outcome to a callback. The target URL is the base URL, normalized by
 * AttendanceSessionManager, plus a route query parameter. Every request carries JSON headers, a
 * 15-second timeout and one retry. Failures become a short readable message, preferring the
 * server's own "message" field when the error body holds one.
 */
package com.mivavo.scanner.data;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AttendanceApiClient {
    public interface JsonCallback {
        void onSuccess(JSONObject response);

        void onError(String message);
    }

    private final RequestQueue requestQueue;

    public AttendanceApiClient(Context context) {
        // Uses the application context so the long-lived queue does not keep a shorter-lived
        // context such as an activity alive.
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public void post(String baseUrl, String route, JSONObject payload, JsonCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                buildRouteUrl(baseUrl, route),
                payload,
                callback::onSuccess,
                error -> {
                    // Fallback used only when no HTTP response arrived and the error carries no
                    // text of its own.
                    String message = "Unable to reach the server.";
                    if (error.networkResponse != null) {
                        // An HTTP response exists, so the status code is the baseline message,
                        // e.g. "Server returned 500.".
                        message = "Server returned " + error.networkResponse.statusCode + ".";
                        try {
                            String body = new String(
                                    error.networkResponse.data,
                                    StandardCharsets.UTF_8
                            );
                            // A body that is not JSON throws here and falls to the catch, which
                            // keeps the status message.
                            JSONObject json = new JSONObject(body);
                            // An absent or empty "message" field also keeps the status message.
                            if (!json.optString("message").isEmpty()) {
                                message = json.optString("message");
                            }
                        } catch (Exception ignored) {
                            // Keep the generic server status message.
                        }
                    } else if (error.getMessage() != null && !error.getMessage().isEmpty()) {
                        message = error.getMessage();
                    }
                    callback.onError(message);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };

        // Initial timeout of 15000 ms with one retry; the default backoff multiplier lengthens the
        // retry's timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        requestQueue.add(request);
    }

    public static String buildRouteUrl(String baseUrl, String route) {
        String cleanBaseUrl = AttendanceSessionManager.normalizeBaseUrl(baseUrl);
        if (cleanBaseUrl.endsWith("index.php")) {
            return cleanBaseUrl + "?route=" + route;
        }
        return cleanBaseUrl + "/?route=" + route;
    }
}
