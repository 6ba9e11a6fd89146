/*
 * Holds one shared OkHttpClient and sends JSON POSTs to getBaseUrl() plus a path. post blocks and
 * returns the body or null, and postAsync queues the call. sendUpdateRequestPost combines post
 * with commonParams for the /config request. commonParams builds the fields sent about the app,
 * some of them read from PreferenceManager.
 */
package com.dalrotor.scannertool.util;

import android.content.pm.PackageManager;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's server calls. Every call goes to getBaseUrl(), the one server setting. Calls are
 * synchronous: make them from a background thread.
 */
public class ServerRequest {

    public interface UpdateCallback {
        /**
         * error is true when no successful answer came; body is the answer's text, null on error.
         */
        void onDataUpdated(boolean error, String body);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client serves all calls, so connections and threads are pooled and reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The system property "server.base.url" if set, else the preference "server_base_url", else
     * http://localhost:8080; given without a trailing slash.
     */
    public static String getBaseUrl() {
        // The system property wins over the stored preference; an empty value at either step falls
        // through to the next.
        String url = System.getProperty("server.base.url");
        if (StringUtils.isEmpty(url)) {
            url = PreferenceManager.getString("server_base_url", "");
        }
        if (StringUtils.isEmpty(url)) {
            url = "http://localhost:8080";
        }
        return url;
    }

    /**
     * Asks the server for the app's configuration (POST /config).
     */
    public static void sendUpdateRequestPost(UpdateCallback callback) {
        String body = post("/config", commonParams());
        // The callback runs on the calling thread before this method returns; error is true
        // exactly when post gave null.
        callback.onDataUpdated(body == null, body);
    }

    /**
     * POSTs the JSON to the base URL plus path. Returns the body of a 2xx answer, else null.
     */
    public static String post(String path, JSONObject json) {
        // The path is appended as is, so it must begin with a slash, as in "/config".
        // Try-with-resources closes the response on every path out of this block.
        try (Response response = client.newCall(request(path, json)).execute()) {
            if (!response.isSuccessful()) {
                Logger.e("ServerRequest", path + " answered " + response.code());
                return null;
            }
            // Reading the body can also throw IOException, which the catch below turns into null.
            return response.body().string();
        } catch (IOException e) {
            Logger.e("ServerRequest", path + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * POSTs the JSON to the base URL plus path without waiting; the callback gets the answer on an
     * OkHttp thread.
     */
    public static void postAsync(String path, JSONObject json, Callback callback) {
        // Unlike post, this method does not close the response; the Callback must close it.
        client.newCall(request(path, json)).enqueue(callback);
    }

    private static Request request(String path, JSONObject json) {
        return new Request.Builder()
                .url(getBaseUrl() + path)
                .post(RequestBody.create(JSON, json.toString()))
                .build();
    }

    /**
     * What every request says about the app: package, version, language and install channel.
     */
    public static JSONObject commonParams() {
        JSONObject json = new JSONObject();
        ApplicationEx app = ApplicationEx.getInstance();
        try {
            json.put("pkg", app.getPackageName());
            // The inner try means a missing package info only drops the version key; the other
            // keys are still added.
            try {
                json.put("version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(e);
            }
            json.put("lang", AppConfig.get().getLanguage());
            json.put("channel", PreferenceManager.getString("channel", ""));
            json.put("sub_ch", PreferenceManager.getString("sub_ch", ""));
        } catch (JSONException e) {
            Logger.error(e);
        }
        return json;
    }
}
