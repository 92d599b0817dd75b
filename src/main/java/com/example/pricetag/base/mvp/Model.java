/*
 * Sends form data by POST through the shared OkHttpManager, handing the caller's callback straight
 * through.
 */
package com.example.pricetag.base.mvp;

import com.example.pricetag.utils.http.BaseCallBack;
import com.example.pricetag.utils.http.OkHttpManager;

import java.util.Map;

public class Model {

    public void loadPostData(String url, Map<String, Object> params, BaseCallBack lcb) {
        OkHttpManager.getInstance().postRequest(url, lcb, params);
    }
}
