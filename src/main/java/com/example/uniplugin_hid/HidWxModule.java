/*
 * Exposes USB HID access to Weex JavaScript through one UsbHidDevice per module instance. Opening
 * and listing both call SetIntent with this module as the IUsbDeviceEvent listener. After that,
 * plug and unplug events and received data come back through the listener methods, which forward
 * them to the callbacks stored by setUsbEvent. Results reach JavaScript as JSON with a "return"
 * code of 0 for success, 1 for a failed open or send, and -1 for an error. Sends run on a shared
 * background thread, and closing happens on request or when Weex destroys the module.
 */
package com.example.uniplugin_hid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.uniplugin_hid.Helper.Log;
import com.example.uniplugin_hid.UsbHid.IUsbDeviceEvent;
import com.example.uniplugin_hid.UsbHid.UsbHidDevice;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HidWxModule extends WXSDKEngine.DestroyableModule implements IUsbDeviceEvent {
    public HidWxModule()
    {
    }

    private String TAG = "HidWxModule";
    /**
     * This action string is used to build the permission Intent passed to SetIntent.
     */
    protected static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * The field is static, so every module instance queues its sends on this one thread. Sends run
     * one at a time, in submission order, off the UI thread.
     */
    private static final ExecutorService usbExecutor = Executors.newSingleThreadExecutor();

    protected UsbDeviceConnection usbDeviceConnection;
    protected UsbManager usbManager;
    protected PendingIntent mPermissionIntent;
    protected UsbDevice usbDevice;

    /**
     * This field holds the connection state, including the isConnection flag that OpenDevice
     * checks.
     */
    protected UsbHidDevice usbHidDevice = new UsbHidDevice();

    /**
    * 发送写数据
    * */
    @JSMethod(uiThread = true)
    public void SendData(final byte[] data, final JSCallback callback) {
        // The method is marked uiThread, so the transfer is moved onto usbExecutor to keep
        // blocking USB I/O off the UI thread.
        usbExecutor.execute(() -> {
            try {
                // The second argument is true only when JavaScript supplied a callback. A null
                // reply is reported as failure code 1.
                byte[] recvData = usbHidDevice.SendData(data, callback != null);
                if(callback != null) {
                    JSONObject result = new JSONObject();
                    if (recvData == null) {
                        //发送失败
                        result.put("return", 1);
                        result.put("msg", "发送失败");
                    } else {
                        //返回信息
                        result.put("return", 0);
                        result.put("msg", "");
                        result.put("recvData",recvData);
                    }
                    // invokeAndKeepAlive leaves the callback usable for later calls. The error
                    // path below uses invoke instead. Both paths pass a JSONObject rather than a
                    // string.
                    callback.invokeAndKeepAlive(result);
                }

            } catch (Exception e) {
                e.printStackTrace();
                if(callback != null){
                    JSONObject result = new JSONObject();
                    //出现错误
                    result.put("return", -1);
                    result.put("msg", e.getMessage());
                    callback.invoke(result);
                }
            }
        });
    }

    /**
     * 打开设备
     */
    @JSMethod(uiThread = true)
    public void OpenDevice(final int vid, final int pid,
                                 final JSCallback callback) {
        Log.d(TAG,"0");
        final Context activity = mWXSDKInstance.getContext();
        Log.d(TAG,"1");
        JSONObject result = new JSONObject();
        Log.d(TAG,"2");
        // The result starts as success. If a device is already connected, OpenUsb is skipped and 0
        // is returned without comparing vid and pid.
        result.put("return", 0);
        result.put("msg", "");
        Log.d(TAG,"3");
        try {
            // This registers the module as the event listener. An InterruptedException is only
            // logged, and the open attempt still proceeds.
            usbHidDevice.SetIntent(activity,new Intent(ACTION_USB_PERMISSION),this);
            Log.d(TAG,"4");
        } catch (InterruptedException e) {
            Log.d(TAG,"5");
            Log.e(TAG, e);
        }
        Log.d(TAG,"6");
        //没有链接
        if (!usbHidDevice.isConnection) {
            Log.d(TAG,"7");
            //打开对应vid和pid的设备
            if (!usbHidDevice.OpenUsb(vid, pid)) {
                //打开失败
                Log.d(TAG,"8");
                result.put("return", 1);
                result.put("msg", "打开失败");
            } else {
                //打开成功
                Log.d(TAG,"9");
                result.put("return", 0);
                result.put("msg", "");
            }
        }
        Log.d(TAG,"10");
        if (callback != null) {
            // Unlike SendData, this result is serialized to a JSON string before invoking.
            callback.invoke(result.toJSONString());
        }
        Log.d(TAG,"11");
    }

    /**
     * 关闭设备
     */
    @JSMethod(uiThread = true)
    public void CloseDevice() {
        // CloseUsb is called with null, the same call that destroy makes.
        usbHidDevice.CloseUsb(null);
    }


    @Override
    public void destroy() {
        // Weex calls destroy on teardown, so the USB device is released with the module.
        usbHidDevice.CloseUsb(null);
    }

    /**
     * 获取设备列表
     */
    @JSMethod(uiThread = true)
    public void getHidDeviceList(JSCallback callback) {
        Log.d(TAG, "获取HID设备列表");
        
        // 检查Context和Activity状态
        Context context = null;
        
        // Every exit below sets "return", "msg" and "data". The error exits put -1 and an empty
        // array, so JavaScript always receives the same shape.
        JSONObject result = new JSONObject();
        
        // 验证Activity和Context
        if (mWXSDKInstance == null) {
            Log.e(TAG, new Exception("mWXSDKInstance is null"));
            result.put("return", -1);
            result.put("msg", "mWXSDKInstance is null");
            result.put("data", new JSONArray());
            if (callback != null) {
                callback.invoke(result.toJSONString());
            }
            return;
        }
        
        context = mWXSDKInstance.getContext();
        if (context == null) {
            Log.e(TAG, new Exception("Context is null"));
            result.put("return", -1);
            result.put("msg", "Context is null");
            result.put("data", new JSONArray());
            if (callback != null) {
                callback.invoke(result.toJSONString());
            }
            return;
        }
        
        // 设置Intent
        try {
            // The listener is registered even for a listing, so plug events start flowing from
            // this point.
            usbHidDevice.SetIntent(context, new Intent(ACTION_USB_PERMISSION), this);
        } catch (Exception e) {
            Log.e(TAG, new Exception("SetIntent error: " + e.getMessage()));
            result.put("return", -1);
            result.put("msg", "SetIntent error: " + e.getMessage());
            result.put("data", new JSONArray());
            if (callback != null) {
                callback.invoke(result.toJSONString());
            }
            return;
        }
        
        Log.d(TAG, "获取设备列表");
        List<UsbDevice> usbDeviceList = null;
        try {
            // Exceptions from listing are turned into a -1 result instead of propagating to the
            // JavaScript bridge.
            usbDeviceList = usbHidDevice.GetDeviceList();
        } catch (Exception e) {
            Log.e(TAG, new Exception("GetDeviceList error: " + e.getMessage()));
            result.put("return", -1);
            result.put("msg", "GetDeviceList error: " + e.getMessage());
            result.put("data", new JSONArray());
            if (callback != null) {
                callback.invoke(result.toJSONString());
            }
            return;
        }
        
        if (usbDeviceList == null) {
            Log.e(TAG, new Exception("Device list is null"));
            result.put("return", -1);
            result.put("msg", "Device list is null");
            result.put("data", new JSONArray());
            if (callback != null) {
                callback.invoke(result.toJSONString());
            }
            return;
        }
        
        Log.d(TAG, String.format("设备数量：%d", usbDeviceList.size()));
        Log.d(TAG, String.format("设备信息：%s", usbDeviceList.toString()));
        
        try {
            JSONArray hidDeviceList = new JSONArray();
            // Each device is reduced to its vendor id, product id, device name and device class.
            for (UsbDevice usbDevice : usbDeviceList) {
                JSONObject device = new JSONObject();
                device.put("vid", usbDevice.getVendorId());
                device.put("pid", usbDevice.getProductId());
                device.put("name", usbDevice.getDeviceName());
                device.put("class", usbDevice.getDeviceClass());
                hidDeviceList.add(device);
            }

            Log.d(TAG, String.format("返回信息：%s", hidDeviceList.toJSONString()));
            result.put("return", 0);
            result.put("msg", "success");
            result.put("data", hidDeviceList);
            if (callback != null) {
                callback.invoke(result.toJSONString());
            }
        } catch (Exception e) {
            Log.e(TAG, new Exception("JSON build error: " + e.getMessage()));
            result.put("return", -1);
            result.put("msg", "JSON build error: " + e.getMessage());
            result.put("data", new JSONArray());
            if (callback != null) {
                callback.invoke(result.toJSONString());
            }
        }
    }

    /**
     * Both stay null until setUsbEvent is called. Events and received data arriving before then
     * are logged at most, not delivered.
     */
    private JSCallback usbEvent;
    private JSCallback recvEvent;
    @JSMethod(uiThread = true)
    public void setUsbEvent(JSCallback usbEvent,JSCallback recvEvent) {
        this.usbEvent =usbEvent;
        this.recvEvent =recvEvent;
    }

    @Override
    public void UsbLineOnEvent(UsbDevice device, UsbDeviceConnection connection) {
        if (usbEvent != null) {
            JSONObject result = new JSONObject();
            // Flag 1 marks an attach and 0 a detach. The callback is kept alive for later events.
            result.put("flag", 1);
            result.put("vid", device.getVendorId());
            result.put("pid", device.getProductId());
            result.put("device",device);
            result.put("connection",connection);
            usbEvent.invokeAndKeepAlive(result.toJSONString());
        }
    }

    @Override
    public void UsbLineOffEvent(UsbDevice device, UsbDeviceConnection connection) {
        if (usbEvent != null) {
            JSONObject result = new JSONObject();
            result.put("flag", 0);
            result.put("vid", device.getVendorId());
            result.put("pid", device.getProductId());
            result.put("device",device);
            result.put("connection",connection);
            usbEvent.invokeAndKeepAlive(result.toJSONString());
        }
    }


    /**
     * Used by onRecvOnEvent to log received bytes, with the same nibble mapping as
     * EnjoyTools.ByteArrayToHexString.
     */
    public static String ByteArrayToHexString(byte[] inarray) {
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        String out = "";
        for (j = 0; j < inarray.length; ++j) {
            in = inarray[j] & 0xFF;
            i = (in >> 4) & 0x0F;
            out += hex[i];
            i = in & 0x0F;
            out += hex[i];
        }
        return out;
    }


    public static String ByteArrayToString(byte[] inarray) {
        int in;
        String out = "";
        for (int j = 0; j < inarray.length; j++) {
            in = inarray[j] & 0xFF;
            // Each byte is written as unsigned decimal padded to at least two digits, so byte 5
            // gives "05" and byte 255 gives "255".
            out += String.format("%02d", in);
        }
        return out;
    }

    @Override
    public void onRecvOnEvent(byte[] RecvData) {
        // The bytes are logged in hex before being forwarded. The raw array is then put into the
        // result and the callback kept alive for further reads.
        Log.d("USBHID",ByteArrayToHexString(RecvData));

        if (recvEvent != null) {
            JSONObject result = new JSONObject();
            result.put("return", 0);
            result.put("msg", "");
            result.put("recvData",RecvData);
            recvEvent.invokeAndKeepAlive(result);
        }
    }

}
