/*
 * Callback pair for a send: the reply bytes, or the failure.
 */
package com.example.uniplugin_hid.UsbHid;

public interface SendDataCallback {
    void onDataReceived(byte[] result);
    void onError(Exception e);
}
