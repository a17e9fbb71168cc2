/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that the
 * app calls. See README.md.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the Graph at FacebookSdk's address over HTTP, on a worker thread, and answers on the main
 * thread.
 */
public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK, whose executeAsync returns a GraphRequestAsyncTask, this stub returns
     * nothing and runs a bare thread. It always GETs /v2.8/me with the token and each parameter as
     * query pairs, and on any failure it passes a null object with only an error string.
     */
    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                GraphResponse response;
                try {
                    StringBuilder query = new StringBuilder("access_token=").append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
                    for (String key : parameters.keySet()) {
                        query.append('&').append(key).append('=').append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
                    }
                    object = new JSONObject(get("/v2.8/me?" + query));
                    response = new GraphResponse(null);
                } catch (Exception e) {
                    object = null;
                    response = new GraphResponse(e.toString());
                }
                final JSONObject result = object;
                final GraphResponse graphResponse = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(result, graphResponse);
                    }
                });
            }
        }).start();
    }

    /** GETs a Graph path; a reply other than 200 is thrown as an IOException with its body. */
    public static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(FacebookSdk.graphUrl() + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        int code = connection.getResponseCode();
        InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        connection.disconnect();
        if (code != 200) {
            throw new IOException("HTTP " + code + ": " + body.toString("UTF-8"));
        }
        return body.toString("UTF-8");
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
