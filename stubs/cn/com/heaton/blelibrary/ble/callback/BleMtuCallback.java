// Stand-in for the BLE library cn.com.heaton.blelibrary.ble, which no registry here serves.
package cn.com.heaton.blelibrary.ble.callback;

/**
 * Hears the MTU that the device agreed to.
 */
public abstract class BleMtuCallback<T> {

    public void onMtuChanged(T device, int mtu, int status) {
    }
}
