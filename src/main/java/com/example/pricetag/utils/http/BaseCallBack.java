package com.example.pricetag.utils.http;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Hears one request of OkHttpManager, on the main thread: before it is sent, when it has ended,
 * then its outcome. T is the reply's body as text.
 */
public abstract class BaseCallBack<T> {

    /**
     * Both hooks do nothing by default; onRequestAfter runs before onSuccess or onError, so
     * loading ends first.
     */
    protected void onRequestBefore() {
    }

    protected void onRequestAfter() {
    }

    /**
     * A 2xx reply, with its body.
     */
    protected abstract void onSuccess(Call call, Response response, T t);

    /**
     * Any other status, with no exception; or a call that failed, with status -1 and its
     * exception.
     */
    protected abstract void onError(Call call, int statusCode, Exception e);
}
