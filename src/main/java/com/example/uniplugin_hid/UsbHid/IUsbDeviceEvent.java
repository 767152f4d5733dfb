/*
 * Callbacks that UsbHidDevice invokes on its onEvent listener: connection opened, connection
 * closed, and bytes read.
 */
package com.example.uniplugin_hid.UsbHid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public interface IUsbDeviceEvent {
    void UsbLineOffEvent(UsbDevice device, UsbDeviceConnection usbDeviceConnection);
    void UsbLineOnEvent(UsbDevice device, UsbDeviceConnection usbDeviceConnection);
    void onRecvOnEvent(byte[] buffer);
}
