// Stand-in for the BLE library cn.com.heaton.blelibrary.ble, which no registry here serves.
package cn.com.heaton.blelibrary.ble.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A BLE device known by its address, with the state of its link as Ble last reported it. A copy
 * made from a Parcel starts disconnected; Ble gives it the link's state on connect.
 */
public class BleDevice implements Parcelable {

    public static final int DISCONNECT = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private final String bleAddress;
    private final String bleName;
    private int connectionState = DISCONNECT;

    public BleDevice(String address, String name) {
        this.bleAddress = address;
        this.bleName = name;
    }

    protected BleDevice(Parcel in) {
        this(in.readString(), in.readString());
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int state) {
        connectionState = state;
    }

    public boolean isConnected() {
        return connectionState == CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == DISCONNECT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bleAddress);
        dest.writeString(bleName);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
