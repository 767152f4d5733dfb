/*
 * Operations of a USB device wrapper: open a device, open and claim an interface, and close.
 */
package com.example.uniplugin_hid.UsbHid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public interface IUsbDevice {
    void OpenDevice(UsbDevice usbDevice);
    UsbDeviceConnection OpenUsb(UsbInterface intf);
    void CloseUsb(UsbDevice usbDevice);
}
