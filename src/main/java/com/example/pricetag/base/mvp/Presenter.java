/*
 * Runs the add-device request through Model and reports the outcome to the view as one string: the
 * server's "Message" text on success, or "Error: " plus the status code on failure, such as
 * "Error: 500".
 */
package com.example.pricetag.base.mvp;

import com.example.pricetag.utils.http.LoadCallBack;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class Presenter implements Contract.Presenter{

    private Model model;
    private Contract.View view;

    public Presenter(Contract.View view) {
        this.view = view;
        model = new Model();
    }

    @Override
    public void addDeviceRequest(String url, HashMap<String, Object> params) {
        model.loadPostData(url, params, new LoadCallBack<String>(view) {
            @Override
            protected void onSuccess(Call call, Response response, String t) {
                view.getAddDeviceResponse(getMessage(t));
            }

            @Override
            protected void onError(Call call, int statusCode, Exception e) {
                view.getAddDeviceResponse("Error: " + statusCode);
            }
        });
    }
    /**
     * Parses data as a JSON object and returns its "Message" string, so {"Message":"ok"} gives
     * "ok"; invalid JSON or a missing key is caught and yields an empty string.
     */
    private String getMessage(String data){
        String message = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            message = jsonObject.getString("Message");
        }catch (Exception e){
            e.printStackTrace();
        }
        return message;
    }
}
