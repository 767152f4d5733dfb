/*
 * Drives one USB HID device chosen by vendor and product id. OpenUsb(vid, pid) finds the attached
 * device, requests permission if needed, picks its first HID-class interface and passes it to
 * OpenUsb(intf). That method records the endpoints, opens and claims the interface, and starts a
 * background reader that forwards each packet from the IN endpoint to onEvent. SendData writes a
 * request and can wait for its reply, and CloseUsb stops the reader before closing the connection.
 * The reader, SendData and CloseUsb all take syncobj around connection use, so transfers never
 * overlap.
 */
package com.example.uniplugin_hid.UsbHid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.example.uniplugin_hid.Helper.EnjoyTools;
import com.example.uniplugin_hid.Helper.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UsbHidDevice extends UsbReceiver implements IUsbDevice {

    private int vid, pid; // 设备的VID和PID
    private UsbEndpoint usbEndpointIn; // 输入端点
    private UsbEndpoint usbEndpointOut; // 输出端点
    private String TAG = "HidWxModule";
    private final static ExecutorService usbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Single-thread pool that runs mRunnable for the open connection. It is recreated on an open
     * after a shutdown, and CloseUsb sets it to null, which the reader loop checks in order to
     * end.
     */
    private ExecutorService executor;
    /**
     * Lock held around every bulk transfer and around the close, by the reader, SendData and
     * CloseUsb.
     */
    private Object syncobj = new Object();
    /**
     * 打开USB设备
     *
     * @param intf USB接口
     * @return 设备连接
     */
    @Override
    public UsbDeviceConnection OpenUsb(UsbInterface intf) {

        int endpointCount = intf.getEndpointCount();
        Log.d(TAG,String.format("此设备接口数量：%d",endpointCount));

        if(endpointCount <= 0){
            Log.d(TAG,"此设备没有接口，不支持操作");
            return null;
        }

        // Cleared first so endpoints from an earlier open never survive. This also drops any OUT
        // endpoint that OpenUsb(vid, pid) recorded from other interfaces, leaving only this
        // interface's endpoints.
        usbEndpointIn = null;
        usbEndpointOut = null;

        // When an interface has several endpoints in one direction, the last one found is kept.
        for (int j = 0; j < intf.getEndpointCount(); j++) {
            UsbEndpoint ep = intf.getEndpoint(j);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                usbEndpointIn = ep;
            } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                usbEndpointOut = ep;
            }
        }

        // Checks the usbDevice field, which is the device found by the caller, not anything taken
        // from the interface argument.
        if (usbManager.hasPermission(usbDevice)) {
            usbDeviceConnection = usbManager.openDevice(usbDevice);
            if (usbDeviceConnection == null) {
                return null;
            }
            
            // 初始化线程池
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }
            // The reader starts before claimInterface, so it may poll while the claim is under
            // way, using the endpoints recorded above.
            executor.execute(mRunnable);
            Log.d(TAG, "已启动数据接收线程");
            
            if(usbDeviceConnection.claimInterface(intf,true)) {
                return usbDeviceConnection;
            }
            // The claim failed: stop the reader and close the connection that is not returned.
            executor.shutdownNow();
            synchronized (syncobj) {
                usbDeviceConnection.close();
            }
        }

        return null;
    }
    
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] revByte = new byte[64];
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Runs until the executor is shut down or set to null, or until CloseUsb clears
            // usbEndpointIn. Exceptions are logged and polling continues.
            while (executor != null && !executor.isShutdown()) {
                try {
                    synchronized (syncobj) {
                        if (usbEndpointIn == null) {
                            break;
                        }
                        // The 50 ms timeout makes each poll short, so the loop rechecks the
                        // executor and releases syncobj between polls, letting SendData or
                        // CloseUsb take the lock.
                        int len = usbDeviceConnection.bulkTransfer(usbEndpointIn, revByte, revByte.length, 50);
                        if (len > 0) {
                            Log.d(TAG, String.format("收到数据【%d】：%s", len, EnjoyTools.ByteArrayToHexString(revByte)));
                            if (onEvent != null) {
                                // 创建一个新的byte数组，大小为接收到的数据长度
                                byte[] actualData = new byte[len];
                                // For example, an 8-byte read passes an 8-byte array rather than
                                // the 64-byte buffer. The buffer is zeroed only when a listener
                                // exists.
                                System.arraycopy(revByte, 0, actualData, 0, len);
                                // 回调只传递实际接收到的数据
                                onEvent.onRecvOnEvent(actualData);
                                Log.d(TAG, "收到数据，已处理。");
                                // 清空接收缓冲区
                                Arrays.fill(revByte, (byte) 0);
                            } else {
                                Log.d(TAG, "回调不存在，不处理。");
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in mRunnable: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Returns true only when a device with this vid and pid is attached, permission is already
     * granted, and its HID interface opens and is claimed. Without permission it sends a request
     * through mPermissionIntent and returns false, so the caller must open again after the grant.
     * The stored vid and pid are what OpenDevice later matches against.
     */
    public boolean OpenUsb(int vid,int pid){
        this.vid = vid;
        this.pid = pid;
        try {
            Log.d(TAG, "OpenUsb_0");
            usbManager = (UsbManager) mctx.getSystemService(Context.USB_SERVICE);
            mPermissionIntent = permissionRequest(mctx);
            Log.d(TAG, "OpenUsb_1");
            Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
            Log.d(TAG, "OpenUsb_2");
            while (iterator.hasNext()) {
                // Leaves usbDevice at the matched device, or at the last listed device when none
                // matches.
                usbDevice = iterator.next();
                if (usbDevice.getVendorId() == this.vid && usbDevice.getProductId() == this.pid) {
                    Log.d(TAG, "OpenUsb_3");
                    if (!usbManager.hasPermission(usbDevice)) {
                        Log.d(TAG, "OpenUsb_4: Requesting permission");
                        usbManager.requestPermission(usbDevice, mPermissionIntent);
                        return false;
                    }
                    Log.d(TAG, "OpenUsb_5: Permission already granted");
                    
                    // 找到合适的接口
                    UsbInterface targetInterface = null;
                    for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                        UsbInterface intf = usbDevice.getInterface(i);
                        Log.d(TAG, "Interface " + i + " class: " + intf.getInterfaceClass());
                        
                        // 遍历接口的端点以找到输出端点
                        for (int j = 0; j < intf.getEndpointCount(); j++) {
                            UsbEndpoint endpoint = intf.getEndpoint(j);
                            Log.d(TAG, "  Endpoint " + j + " direction: " + 
                                  (endpoint.getDirection() == UsbConstants.USB_DIR_IN ? "IN" : "OUT") + 
                                  " type: " + endpoint.getType());
                            
                            // Records OUT endpoints from every interface scanned up to the HID
                            // one. OpenUsb(intf) later resets them and keeps only the HID
                            // interface's endpoints.
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                usbEndpointOut = endpoint; // 保存输出端点
                                Log.d(TAG, "找到OUT端点: " + endpoint.getEndpointNumber());
                            }
                        }
                        
                        // The first HID-class interface wins, and interfaces after it are not
                        // scanned.
                        if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                            targetInterface = intf;
                            break;
                        }
                    }
                    
                    if (targetInterface != null) {
                        usbDeviceConnection = OpenUsb(targetInterface);
                        isConnection = usbDeviceConnection != null;
                        Log.d(TAG, "OpenUsb_6: Connection status: " + isConnection);
                        return isConnection;
                    } else {
                        Log.d(TAG, "未找到HID接口");
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged, and the open reports false.
            Log.e(TAG, e);
        }
        return false;
    }

    /**
     * 获取设备列表
     *
     * @return 设备列表
     */
    public List<UsbDevice> GetDeviceList() {
        usbManager = (UsbManager) mctx.getSystemService(Context.USB_SERVICE);
        // FLAG_IMMUTABLE from API 23 (M) onward and 0 before; the broadcast carries
        // ACTION_USB_PERMISSION with request code 0.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
        mPermissionIntent = PendingIntent.getBroadcast(mctx, 0, new Intent(HidManage.ACTION_USB_PERMISSION), flags);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        List<UsbDevice> usbDeviceList = new ArrayList<>();
        Log.d(TAG, "获取设备列表，总设备数: " + deviceList.size());
        // Lists every attached device regardless of vid and pid, and leaves usbDevice at the last
        // one listed.
        while (iterator.hasNext()) {
            usbDevice = iterator.next();
            // 输出设备信息
            Log.d(TAG, String.format("设备: VID=0x%04X, PID=0x%04X, Name=%s", 
                  usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getDeviceName()));
            usbDeviceList.add(usbDevice);
        }
        return usbDeviceList;
    }

    /**
     * 打开设备
     *
     * @param device 设备
     */
    @Override
    public void OpenDevice(UsbDevice device) {
        // Ignores devices whose ids differ from those stored by OpenUsb(vid, pid). Before that
        // call, both stored ids are 0.
        if (device == null || device.getVendorId() != this.vid || device.getProductId() != this.pid) {
            return;
        }
        // 在设备中查找HID接口
        UsbInterface usbInterface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                usbInterface = intf;
                break;
            }
        }
        if (usbInterface != null) {
            usbDeviceConnection = OpenUsb(usbInterface);
            isConnection = (usbDeviceConnection != null);
            if (isConnection) {
                // instanceof is false for a null listener, so no call is made without one.
                if (this.onEvent instanceof IUsbDeviceEvent) {
                    onEvent.UsbLineOnEvent(device, usbDeviceConnection);
                }
            }
        }
    }

    /**
     * 关闭设备
     *
     * @param device 设备
     */
    @Override
    public void CloseUsb(UsbDevice device) {
        // Since && binds tighter than ||, this closes for a null device or for one matching both
        // ids. Other devices are ignored.
        if (device == null || device.getVendorId() == this.vid 
            && device.getProductId() == this.pid) {
            // Once isConnection is false, repeated closes do nothing.
            if(!isConnection){
                return; 
            }
            isConnection = false;

            // A null device (CloseDevice, destroy) is reported as usbDevice, the device this
            // receiver last opened or heard of.
            if (this.onEvent instanceof IUsbDeviceEvent) {
                this.onEvent.UsbLineOffEvent(device != null ? device : usbDevice, usbDeviceConnection);
            }

            // 重置USB端点变量
            usbEndpointIn = null;
            usbEndpointOut = null;
            
            if (executor != null) {
                executor.shutdown();
                try {
                    // Waits up to 500 ms for the reader to finish its current 50 ms poll, then
                    // interrupts it.
                    if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    executor.shutdownNow();
                }
                // Null tells a still-running reader loop to stop and makes the next open create a
                // new pool.
                executor = null;
            }

            // Closed only after the reader is stopped, and under syncobj, so neither the reader nor a
            // SendData read in progress hits a closed connection.
            synchronized (syncobj) {
                if (usbDeviceConnection != null) {
                    usbDeviceConnection.close();
                    usbDeviceConnection = null;
                }
            }
        }
    }

    /**
     * 发送数据
     *
     * @param buffer  缓冲区
     * @param size    大小
     * @param timeout 超时
     * @throws Exception
     */
    public int sendData(byte[] buffer, int size, int timeout) throws Exception {
        // Writes size bytes from buffer and returns the bulkTransfer result: the count of bytes
        // sent, or a negative value on failure. Throws when the device is not open or no OUT
        // endpoint was found.
        if (!isConnection) {
            throw new Exception("设备未打开，请先打开设备");
        }
        if (usbEndpointOut == null) {
            throw new Exception("此设备不支持发送数据");
        }

        Log.d(TAG,String.format("发送数据：%s", EnjoyTools.ByteArrayToHexString(buffer)));

        // 直接发送数据
        return this.usbDeviceConnection.bulkTransfer(usbEndpointOut, buffer, size, timeout);
    }

    /**
     * 接收数据
     *
     * @param buffer  缓冲区
     * @param size    大小
     * @param timeout 超时
     * @throws Exception
     */
    public int receiveData(byte[] buffer, int size, int timeout) throws Exception {
        // Reads up to size bytes into buffer and returns the bulkTransfer count, negative on
        // failure. Throws when the device is not open or no IN endpoint was found.
        if (!isConnection) {
            throw new Exception("设备未打开，请先打开设备");
        }
        if (usbEndpointIn == null) {
            throw new Exception("此设备不支持接收数据");
        }

        // 直接接收数据
        return this.usbDeviceConnection.bulkTransfer(usbEndpointIn, buffer, size, timeout);
    }


    /**
     * Writes data and, when isCallback is true, waits for one reply, returning the reply buffer or
     * null. With isCallback false it always returns null, as it does for a failed send or an
     * unanswered request.
     */
    public byte[] SendData(byte[] data, boolean isCallback){
        byte[] recvData = null;
        boolean isReceived = false;
        long lasttime = System.currentTimeMillis();
        try {
            // The send and the first read share one hold of syncobj, so the reader thread cannot
            // take the reply in between.
            synchronized (syncobj) {
                // Uses a 100 ms write timeout. A negative result aborts before any read and leaves
                // recvData null.
                if (sendData(data, data.length, 100) < 0) {
                    throw new Exception("发送数据失败");
                }
                if(isCallback){
                    recvData = new byte[64];
                    // Waits up to 3000 ms. On success the whole 64-byte buffer is returned with
                    // the reply at its start, for example an 8-byte reply followed by 56 zero
                    // bytes, and onEvent is not called on this path.
                    int len = receiveData(recvData, recvData.length, 3000);
                    if(len < 0){
                        throw new Exception("未收到数据");
                    }
                    isReceived = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in SendData: " + e.getMessage());
            e.printStackTrace();
        }
        //最多等待2000ms
        // recvData is null when the send failed or the device is not open: no reply to wait for.
        while (isCallback && recvData != null && !isReceived && (System.currentTimeMillis() - lasttime)<2000){
            try {
                synchronized (syncobj) {
                    if (usbEndpointIn != null) {
                        // Polls in 50 ms steps and releases syncobj between them.
                        int len = usbDeviceConnection.bulkTransfer(usbEndpointIn, recvData, recvData.length, 50);
                        if (len > 0) {
                            isReceived = true;
                            Log.d(TAG, String.format("收到数据【%d】：%s", len,
                                    EnjoyTools.ByteArrayToHexString(recvData)));

                            if (onEvent != null) {
                                // 创建一个新的byte数组，大小为接收到的数据长度
                                byte[] actualData = new byte[len];
                                System.arraycopy(recvData, 0, actualData, 0, len);
                                // 回调只传递实际接收到的数据
                                onEvent.onRecvOnEvent(actualData);
                                Log.d(TAG, "收到数据，已处理。");
                                // Clears only what follows the reply, as the buffer itself is
                                // returned below.
                                Arrays.fill(recvData, len, recvData.length, (byte) 0);
                            } else {
                                Log.d(TAG, "回调不存在，不处理。");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in SendData: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return isReceived?recvData:null;
    }

}
