/*
 * Keeps one lazily created OkHttpClient behind a synchronized singleton and sends JSON POST
 * requests asynchronously. For each request it calls onRequestBefore on the caller's thread, then
 * posts onRequestAfter followed by exactly one of onSuccess or onError to the main looper.
 */
package com.example.pricetag.utils.http;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the app's HTTP requests with one OkHttp client, without blocking, and answers on the
 * main thread.
 */
public class OkHttpManager {

    /**
     * The JSON media type, with charset=utf-8, for every request body.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static OkHttpManager instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that concurrent first calls cannot create two managers.
     */
    public static synchronized OkHttpManager getInstance() {
        if (instance == null) {
            instance = new OkHttpManager();
        }
        return instance;
    }

    /**
     * Posts the params as one JSON object.
     */
    public <T> void postRequest(String url, BaseCallBack<T> callBack, Map<String, Object> params) {
        // The params map is turned into one JSON object. For example, {username=alice,
        // clientid=C1001} becomes {"username":"alice","clientid":"C1001"}.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(new JSONObject(params).toString(), JSON))
                .build();
        // Called on the caller's thread before enqueue, so the loading state is shown before any
        // reply can arrive.
        callBack.onRequestBefore();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is posted to the main thread with status -1 and its
                // IOException, after onRequestAfter.
                mainHandler.post(() -> {
                    callBack.onRequestAfter();
                    callBack.onError(call, -1, e);
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                // The body is read on OkHttp's background thread, and try-with-resources closes
                // the response once it has been read. The lambda later uses only the status, not
                // the body stream.
                try (Response r = response) {
                    body = r.body().string();
                }
                mainHandler.post(() -> {
                    callBack.onRequestAfter();
                    // isSuccessful means a status from 200 to 299. Any other status reaches
                    // onError with a null exception.
                    if (response.isSuccessful()) {
                        // Unchecked cast: the body is always a String here, so callers are
                        // expected to use BaseCallBack<String>.
                        callBack.onSuccess(call, response, (T) body);
                    } else {
                        callBack.onError(call, response.code(), null);
                    }
                });
            }
        });
    }
}
