/*
 * Ties a request's before and after hooks to the view's showLoading and hideLoading, so the view
 * shows loading from the moment the request is sent until its reply or failure reaches the main
 * thread.
 */
package com.example.pricetag.utils.http;

import com.example.pricetag.base.BaseView;

/**
 * Shows the view's loading state while its request runs.
 */
public abstract class LoadCallBack<T> extends BaseCallBack<T> {

    private final BaseView view;

    public LoadCallBack(BaseView view) {
        this.view = view;
    }

    @Override
    protected void onRequestBefore() {
        view.showLoading();
    }

    @Override
    protected void onRequestAfter() {
        view.hideLoading();
    }
}
