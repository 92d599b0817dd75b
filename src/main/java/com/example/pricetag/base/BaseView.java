/*
 * Loading-indicator and toast callbacks that a screen must provide.
 */
package com.example.pricetag.base;

public interface BaseView {

    void showLoading();
    void showLoading(String msg);
    void hideLoading();

    public void showToastMsg(String msg);
}
