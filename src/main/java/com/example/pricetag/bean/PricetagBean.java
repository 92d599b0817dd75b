/*
 * Serializable settings record for one price-tag device: Wi-Fi credentials, BLE name, login and
 * device password, application protocol, volume and brightness, several server endpoints,
 * application ID and secret, a query cycle and a firmware download address. Most fields start with
 * defaults and are read and written only through plain getters and setters, none of which
 * validates its input.
 */
package com.example.pricetag.bean;

import java.io.Serializable;

public class PricetagBean implements Serializable {

   /**
    * The three protocol names that AppProtocol is meant to hold; as static fields they are not
    * written when an instance is serialized.
    */
   public static String ProMqtt = "MQTT";
   public static String ProHttp = "HTTP";
   public static String ProHttp_server = "HTTP-SERVER";

    private String bleName;

    /**
     * username, wifiSSID, wifiPassword and devicePassword have no default and stay null until set.
     */
    private String username;
    private String wifiSSID;
    private String wifiPassword;
    private String AppProtocol = ProHttp;		// Application protocol
    private String devicePassword;
    /**
     * Volume and brightness start at 50; their setters store any int, so no range is enforced
     * here.
     */
    private int volume = 50;
    private int brightness = 50;
    /**
     * Default endpoints for tasks, MQTT registration and item-info reports; each can be replaced
     * through its setter.
     */
    private String taskAddress = "http://tag.vendor.example/openapi/easylabel";
    private String mqttAddress = "http://tag.vendor.example/openapi/mqttregister";
    private String iteminfoAddress = "http://tag.vendor.example/openapi/reportinfo";
    private String appID = "YOUR_APP_ID"; // Application ID
    private String appSecret = "YOUR_APP_SECRET";		// Application secret
    /**
     * Starts at 5; setQueryCycle accepts any value, including zero or negatives.
     */
    private int queryCycle = 5;
    /**
     * Built by concatenating a fixed path with the trailing segment "1.00"; setUpgradeAddress
     * replaces the whole string.
     */
    private String upgradeAddress = "http://tag.vendor.example/temp/engineer/pricetag/"+"1.00"; // Firmware download address
    private String serverAddress = "http://tag.vendor.example";

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public String getBleName() {
        return bleName;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setTaskAddress(String taskAddress) {
        this.taskAddress = taskAddress;
    }

    public String getTaskAddress() {
        return taskAddress;
    }

    public void setQueryCycle(int queryCycle) {
        this.queryCycle = queryCycle;
    }

    public int getQueryCycle() {
        return queryCycle;
    }

    public String getMqttAddress() {
        return mqttAddress;
    }

    public void setMqttAddress(String mqttAddress) {
        this.mqttAddress = mqttAddress;
    }

    public String getIteminfoAddress() {
        return iteminfoAddress;
    }

    public void setIteminfoAddress(String iteminfoAddress) {
        this.iteminfoAddress = iteminfoAddress;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setUpgradeAddress(String upgradeAddress) {
        this.upgradeAddress = upgradeAddress;
    }

    public String getUpgradeAddress() {
        return upgradeAddress;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    /**
     * Stores any string, not only ProMqtt, ProHttp or ProHttp_server.
     */
    public void setAppProtocol(String appProtocol) {
        AppProtocol = appProtocol;
    }

    public String getAppProtocol() {
        return AppProtocol;
    }

    public void setUsername(String username){
        this.username = username;
    }

    public String getUsername(){
        return username;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getServerAddress() {
        return serverAddress;
    }


}
