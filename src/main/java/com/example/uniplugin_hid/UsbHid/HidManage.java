/*
 * Bridges script calls to USB HID devices and keeps one UsbHidDevice per vendor/product pair in
 * deviceList. OpenDevice finds or creates the device for a pair, connects it to this context with
 * the permission intent, opens it if it is not yet connected, and reports a JSON result. SendData
 * looks the device up by the same key, runs the exchange on a new thread and returns the reply as
 * hex. The device events this class receives are ignored.
 */
package com.example.uniplugin_hid.UsbHid;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.example.uniplugin_hid.HidWxModule;
import com.taobao.weex.bridge.JSCallback;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HidManage extends ContextWrapper implements IUsbDeviceEvent {
    protected static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Keyed by String.format("%4x_%4x", vid, pid), which gives lower-case hex padded with spaces
     * to four characters; for example, vid 0x1a2b and pid 0x3c give "1a2b_  3c". SendData looks
     * devices up with a key in this same form.
     */
    private Map<String, UsbHidDevice> deviceList =  new ArrayMap<>();
    public HidManage(Context base) {
        super(base);
    }

    /**
     * 打开设备
     */
    public void OpenDevice(int vid,int pid,JSCallback callback){
        JSONObject rst = new JSONObject();
        rst.put("return",0);
        rst.put("msg", "");
        // Reuses the stored device for this pair, so a second open works on the same object.
        UsbHidDevice device = deviceList.get(String.format("%4x_%4x",vid,pid));
        if(device == null) {
            device = new UsbHidDevice();
        }
        try {
            // An InterruptedException here is only printed, and the open still goes ahead.
            device.SetIntent(getBaseContext(), new Intent(ACTION_USB_PERMISSION), this);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // An already connected device skips the open and keeps the result at return 0.
        if(!device.isConnection){
            if(!device.OpenUsb(vid,pid)) {
                rst.put("return", 1);
                rst.put("msg", "打开失败");
            }
            else {
                rst.put("return",0);
                rst.put("msg","");
            }
        }
        // Stored even when the open failed, so a later call retries on the same object.
        if(!deviceList.containsKey(String.format("%4x_%4x",vid,pid))) {
            deviceList.put(String.format("%4x_%4x", vid, pid), device);
        }
        callback.invoke(rst);
    }

    private final static ExecutorService usbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Returns at once, and the reply or error reaches jsCallback later from the worker thread.
     */
    public void SendData(String key,final byte[] data, final JSCallback jsCallback) {
        JSONObject rst = new JSONObject();
        try {
            final UsbHidDevice hid = deviceList.get(key);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Asks for a reply only when there is a callback to receive it. A null
                        // result, from a failed send or a missing reply, invokes nothing.
                        byte[] result = hid.SendData(data, jsCallback != null);
                        if (jsCallback != null && result != null) {
                            JSONObject callbackObj = new JSONObject();
                            callbackObj.put("data", HidWxModule.ByteArrayToHexString(result));
                            jsCallback.invoke(callbackObj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 执行失败，异步返回
                        if (jsCallback != null) {
                            JSONObject errorObj = new JSONObject();
                            try {
                                errorObj.put("error", e.getMessage());
                                jsCallback.invoke(errorObj);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
        catch (Exception e) {
            e.printStackTrace();
            rst.put("return",-1);
            rst.put("msg",e.getMessage());
            jsCallback.invoke(rst);
        }
    }

    /**
     * Disconnect, connect and data events are accepted but do nothing here.
     */
    @Override
    public void UsbLineOffEvent(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        
    }

    @Override
    public void UsbLineOnEvent(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {

    }

    @Override
    public void onRecvOnEvent(byte[] buffer) {

    }
}
