/*
 * Drives HidWxModule through a fixed script against echo devices built by StandInHidDevice and
 * prints each JavaScript answer, so the output is read rather than asserted. System properties
 * choose which vendor:product pairs are plugged in, which pair is opened and which hex reports are
 * sent. Every step makes one call and then blocks on the JsCallbacks queue named for the answer it
 * expects. The steps must run in this order, because each relies on the state the previous ones
 * left, such as a granted permission or an open connection. The script ends with HidManage, which
 * opens by ids and sends by a text key.
 */
package com.example.uniplugin_hid;

import com.example.uniplugin_hid.Helper.EnjoyTools;
import com.example.uniplugin_hid.UsbHid.HidManage;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the plug-in the way the uni-app runtime does inside an Android app, around stand-in HID
 * devices, and prints every answer that JavaScript gets:
 * mvn -q test -Dtest=HidModuleExample [-Ddevices=0483:5750,1A86:E010] [-Dopen=0483:5750] [-Dreports=0102030405,A0B1C2]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInHidDevice.EchoConnection.class, StandInHidDevice.AskingUsbManager.class})
public class HidModuleExample {
    private final JsCallbacks js = new JsCallbacks();

    @Test
    public void run() throws InterruptedException {
        // Pairs are hex vendor:product ids, and the first pair is opened unless -Dopen names
        // another. For example, 0483:5750 gives vid 0x0483 = 1155 and pid 0x5750 = 22352.
        String[] devices = System.getProperty("devices", "0483:5750,1A86:E010").split(",");
        String[] open = System.getProperty("open", devices[0]).split(":");
        int vid = Integer.parseInt(open[0], 16);
        int pid = Integer.parseInt(open[1], 16);
        List<byte[]> reports = new ArrayList<>();
        for (String report : System.getProperty("reports", "0102030405,A0B1C2").split(",")) {
            // HexStrToBytes drops an odd trailing digit, as HelperTest shows for "ABC".
            reports.add(EnjoyTools.HexStrToBytes(report));
        }

        StandInHidDevice opened = null;
        for (String pair : devices) {
            String[] ids = pair.split(":");
            StandInHidDevice device = new StandInHidDevice(Integer.parseInt(ids[0], 16), Integer.parseInt(ids[1], 16));
            device.plugIn();
            // Only the device that matches the open pair is remembered. If none matches, opened
            // stays null, the allow, unplug and replug steps are skipped, and both OpenDevice
            // calls answer a failure.
            if (device.device.getVendorId() == vid && device.device.getProductId() == pid) {
                opened = device;
            }
        }

        HidWxModule module = new HidWxModule();
        // The runtime would hand the instance in; here it is set by hand, and without it
        // getHidDeviceList answers return -1.
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        module.setUsbEvent(js.callback("usbEvent"), js.callback("recvEvent"));

        step("getHidDeviceList", () -> module.getHidDeviceList(js.callback("getHidDeviceList")));
        // The first open only asks for permission, and allow() delivers the grant as a usbEvent.
        // The second open then finds the permission and answers return 0.
        step("OpenDevice", () -> module.OpenDevice(vid, pid, js.callback("OpenDevice")));
        if (opened != null) {
            step("usbEvent", opened::allow);
        }
        step("OpenDevice", () -> module.OpenDevice(vid, pid, js.callback("OpenDevice")));

        for (byte[] report : reports) {
            step("SendData", () -> module.SendData(report, js.callback("SendData")));
            // With no callback, the reply read back arrives through recvEvent, so this step waits
            // on that name.
            step("recvEvent", () -> module.SendData(report, null));
        }

        if (opened != null) {
            // Unplugging the open device answers a usbEvent with flag 0. Plugging it back in makes
            // the module ask again, so allow() has a pending request to answer.
            step("usbEvent", opened::unplug);
            opened.plugIn();
            step("usbEvent", opened::allow);
        }

        // CloseDevice answers through usbEvent rather than a callback of its own, and the SendData
        // after it answers a failure.
        step("usbEvent", module::CloseDevice);
        step("SendData", () -> module.SendData(reports.get(0), js.callback("SendData")));
        module.destroy();

        HidManage manage = new HidManage(RuntimeEnvironment.getApplication());
        step("HidManage.OpenDevice", () -> manage.OpenDevice(vid, pid, js.callback("HidManage.OpenDevice")));
        // %4x pads with spaces, not zeros, so 0x0483 gives " 483" and the key becomes " 483_5750".
        step("HidManage.SendData", () -> manage.SendData(String.format("%4x_%4x", vid, pid), reports.get(0),
                js.callback("HidManage.SendData")));
        step("HidManage.SendData", () -> manage.SendData("never opened", reports.get(0),
                js.callback("HidManage.SendData")));
    }

    /** Does one part and waits for the answer that it brings. */
    private void step(String answer, Runnable part) throws InterruptedException {
        // Drops earlier answers of the same name, such as a usbEvent left by a plug-in, so they
        // are not taken for this step's answer.
        js.clear(answer);
        part.run();
        // await gives up after five seconds, and a step that gets no answer prints a note instead
        // of failing the run.
        if (js.await(answer) == null) {
            System.out.println(answer + ": (no answer)");
        }
    }
}
