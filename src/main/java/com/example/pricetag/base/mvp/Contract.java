/*
 * Pairs the add-device screen callback with the presenter request that triggers it.
 */
package com.example.pricetag.base.mvp;

import com.example.pricetag.base.BaseView;

import java.util.HashMap;

public interface Contract {
    interface View extends BaseView{
        void getAddDeviceResponse(String msg);
    }

    interface Presenter {
        void addDeviceRequest(String url, HashMap<String, Object> params);
    }
}
