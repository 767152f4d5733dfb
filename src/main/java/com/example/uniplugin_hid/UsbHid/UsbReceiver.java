/*
 * Listens for USB permission, attach and detach broadcasts and turns them into opening and closing
 * a device. SetIntent must run first: it registers this receiver for all three actions, builds a
 * permission PendingIntent and fetches the UsbManager that onReceive later uses. An attach
 * broadcast asks the system for permission. The answer comes back to this same receiver, which
 * hands the device to OpenDevice when permission was granted and the device has an interface. A
 * detach broadcast passes the device to CloseUsb. Both calls happen only when the object also
 * implements IUsbDevice.
 */
package com.example.uniplugin_hid.UsbHid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.example.uniplugin_hid.Helper.Log;

public class UsbReceiver extends BroadcastReceiver {
    //Usb 设备权限
    protected static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Stays null until SetIntent runs; the attach case calls requestPermission on it.
     */
    protected UsbManager usbManager;
    /**
     * Overwritten by every permission, attach or detach broadcast, so it holds the device from the
     * latest event.
     */
    protected UsbDevice usbDevice;
    protected UsbDeviceConnection usbDeviceConnection;
    //数据IN端点
    protected UsbEndpoint usbEndpointIn;
    //数据OUT端点
    protected UsbEndpoint usbEndpointOut;
    protected Context mctx;
    //调用的传参
    protected Intent intent;
    //通信权限意图
    protected PendingIntent mPermissionIntent;

    protected IUsbDeviceEvent onEvent;
    private String TAG = "HidWxModule";
    public boolean isConnection = false;

    public void SetIntent(Context ctx, Intent intent, IUsbDeviceEvent event) throws InterruptedException {
        mctx = ctx;
        this.intent = intent;
        onEvent = event;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);//设备插入
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);//设备拔出
        // From API 33 a receiver must state whether it is exported. A not-exported receiver still
        // gets the system attach and detach broadcasts, and the permission intent, which
        // setPackage addresses to this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mctx.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mctx.registerReceiver(this, filter);
        }
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        mPermissionIntent = PendingIntent.getBroadcast(mctx, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(mctx.getPackageName()), flag);
        usbManager = (UsbManager) mctx.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The PendingIntent handed to requestPermission. The system fills the device and the grant into
     * it, so it must be mutable; from API 31 that has to be said, and from API 34 only an explicit
     * intent may be.
     */
    protected static PendingIntent permissionRequest(Context ctx) {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(ctx, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()), flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d(TAG, "onReceive_0");
            String action = intent.getAction();
            Log.d(TAG, "onReceive_1_" + action);
            // A broadcast without an action makes this switch throw a NullPointerException, which
            // the catch below logs.
            switch (action) {
                case ACTION_USB_PERMISSION:
                    // Locks on the receiver itself, so this permission handling never runs at the
                    // same time as other code that locks this object.
                    synchronized (this) {
                        Log.d(TAG, "onReceive_2");
                        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        Log.d(TAG, "onReceive_3");

                        boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        Log.d(TAG, "onReceive_4: Permission granted: " + permissionGranted);

                        // A missing grant extra defaults to false and is treated as a refusal.
                        if (permissionGranted && usbDevice != null) {
                            Log.d(TAG, "onReceive_5");
                            if (usbDevice.getInterfaceCount() > 0) {
                                Log.d(TAG, "onReceive_6");
                                // Only interface 0 is checked for null; the whole device, not this
                                // interface, is passed on to OpenDevice.
                                UsbInterface usbInterface = usbDevice.getInterface(0);  // 获取第一个接口
                                Log.d(TAG, "onReceive_7");
                                // The base class cannot open anything itself. A subclass that
                                // implements IUsbDevice supplies OpenDevice and CloseUsb.
                                if (usbInterface != null && this instanceof IUsbDevice) {
                                    Log.d(TAG, "onReceive_8");
                                    ((IUsbDevice) this).OpenDevice(usbDevice);
                                    Log.d(TAG, "onReceive_9");
                                }
                            }
                        } else {
                            Log.d(TAG, "USB权限被拒绝或设备为空");
                        }
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                    Log.d(TAG, "onReceive_10: USB设备插入");
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null) {
                        Log.d(TAG, "onReceive_11: 请求USB权限");
                        // Builds a new mutable PendingIntent from the broadcast's context. If
                        // permission is already held, the system sends the granted result straight
                        // away, so the permission case above runs without a prompt.
                        usbManager.requestPermission(usbDevice, permissionRequest(context));
                    } else {
                        Log.d(TAG, "onReceive_12: 设备为空");
                    }
                    break;
                }
                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                    Log.d(TAG, "onReceive_13: USB设备拔出");
                    // The detach intent's device may be null; it is passed to CloseUsb either way.
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // 检查是否支持IUsbDevice接口
                    if (this instanceof IUsbDevice) {
                        Log.d(TAG, "onReceive_14");
                        ((IUsbDevice) this).CloseUsb(usbDevice);
                    }
                    break;
                }

            }
        } catch (Exception e) {
            // Every failure in handling a broadcast is logged and swallowed, so a faulty extra
            // does not crash the app.
            Log.e(TAG, e);
        }
    }
}
