/*
 * Asserts, under Robolectric, how HidWxModule answers JavaScript while an echo device from
 * StandInHidDevice is plugged in, allowed, sent to, closed and unplugged; it also covers
 * HidManage's open-and-send by key. Each test gets a fresh module and a plugged-in device from
 * startRuntime. unplug resets the EchoConnection switches, which are static and would outlive a
 * test, and removes the device. Answers come back through JsCallbacks queues keyed by name, and
 * answer() blocks up to five seconds for each. Most tests first call open(), which walks the
 * permission handshake so that the connection is live.
 */
package com.example.uniplugin_hid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.uniplugin_hid.UsbHid.HidManage;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The plug-in's jobs as the uni-app runtime joins them, around a stand-in HID device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInHidDevice.EchoConnection.class, StandInHidDevice.AskingUsbManager.class})
public class HidPluginTest {
    private static final int VID = 0x0483, PID = 0x5750;
    // 0xFE is above 127, so the echo checks that a negative Java byte survives the round trip
    // unchanged.
    private static final byte[] REPORT = {0x01, 0x02, (byte) 0xFE};

    private final JsCallbacks js = new JsCallbacks();
    // JUnit makes a new instance for each test, so each test has its own device object.
    private final StandInHidDevice device = new StandInHidDevice(VID, PID);
    private HidWxModule module;

    @Before
    public void startRuntime() {
        // Plugged in before the module exists, so the device is already in the USB manager's list
        // when the module first looks.
        device.plugIn();
        module = new HidWxModule();
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        // The two event callbacks last the whole test; every other call gets a callback named
        // after itself.
        module.setUsbEvent(js.callback("usbEvent"), js.callback("recvEvent"));
    }

    @After
    public void unplug() {
        // These switches are static on the shadow, so a test that sets them would otherwise leave
        // them set for the next test.
        StandInHidDevice.EchoConnection.silent = false;
        StandInHidDevice.EchoConnection.refuseClaims = false;
        device.unplug();
    }

    private JSONObject answer(String name) throws InterruptedException {
        Object answer = js.await(name);
        // The module may answer with a JSON string or a JSONObject, so both are read as a
        // JSONObject. A missing answer (null) passes the cast as null and fails the caller on its
        // first getter.
        return answer instanceof String ? JSON.parseObject((String) answer) : (JSONObject) answer;
    }

    private JSONObject openDevice(int vid, int pid) throws InterruptedException {
        module.OpenDevice(vid, pid, js.callback("OpenDevice"));
        return answer("OpenDevice");
    }

    private void open() throws InterruptedException {
        // This first call has no permission yet, so it only makes the module ask, answering return
        // 1.
        openDevice(VID, PID);
        device.allow();
        // Drops the usbEvent that the grant produced, so tests that check usbEvent see only later
        // events.
        js.clear("usbEvent");
        assertEquals(0, openDevice(VID, PID).getIntValue("return"));
    }

    private JSONObject sendData(byte[] report) throws InterruptedException {
        module.SendData(report, js.callback("SendData"));
        return answer("SendData");
    }

    @Test
    public void listsPluggedInDevices() throws InterruptedException {
        module.getHidDeviceList(js.callback("getHidDeviceList"));
        JSONObject list = answer("getHidDeviceList");
        assertEquals(0, list.getIntValue("return"));
        assertEquals(1, list.getJSONArray("data").size());
        assertEquals(VID, list.getJSONArray("data").getJSONObject(0).get("vid"));
        assertEquals(PID, list.getJSONArray("data").getJSONObject(0).get("pid"));
    }

    @Test
    public void opensOnceTheUserAllows() throws InterruptedException {
        // Before the user answers, open answers return 1 and leaves a permission request pending.
        assertEquals(1, openDevice(VID, PID).getIntValue("return"));
        assertTrue(device.permissionAsked());
        device.allow();
        // The grant reaches the module and comes out as a usbEvent with flag 1.
        assertEquals(1, answer("usbEvent").getIntValue("flag"));
        assertEquals(0, openDevice(VID, PID).getIntValue("return"));
    }

    @Test
    public void opensWithoutACallback() {
        module.OpenDevice(VID, PID, null);
        device.allow();
        // With no callback, the open still completes once the permission is granted.
        assertTrue(module.usbHidDevice.isConnection);
    }

    @Test
    public void aRefusedClaimClosesTheConnection() throws InterruptedException {
        // Every claim fails here. The test expects open to answer 1 and every refused connection
        // to be closed again, which leaves refusedOpen empty.
        StandInHidDevice.EchoConnection.refuseClaims = true;
        openDevice(VID, PID);
        device.allow();
        assertEquals(1, openDevice(VID, PID).getIntValue("return"));
        assertTrue(StandInHidDevice.EchoConnection.refusedOpen.isEmpty());
    }

    @Test
    public void sendsAndGetsTheReply() throws InterruptedException {
        open();
        JSONObject reply = sendData(REPORT);
        assertEquals(0, reply.getIntValue("return"));
        byte[] recvData = reply.getObject("recvData", byte[].class);
        // The reply is the IN endpoint's full 64-byte packet: the three echoed bytes followed by
        // zeros.
        assertEquals(64, recvData.length);
        assertArrayEquals(REPORT, Arrays.copyOf(recvData, REPORT.length));
    }

    @Test
    public void closesAndOpensAgain() throws InterruptedException {
        open();
        module.CloseDevice();
        JSONObject event = answer("usbEvent");
        // CloseDevice answers through usbEvent with flag 0 and the closed device's vid.
        assertEquals(0, event.getIntValue("flag"));
        assertEquals(VID, event.getIntValue("vid"));
        assertEquals(1, sendData(REPORT).getIntValue("return"));
        // Permission was granted once, so opening again answers 0 at once, with no second
        // handshake.
        assertEquals(0, openDevice(VID, PID).getIntValue("return"));
        assertTrue(module.usbHidDevice.isConnection);
    }

    @Test
    public void closingWaitsForTheReadOfASend() throws InterruptedException {
        open();
        // The device now takes the report but answers nothing, so the send blocks in its read
        // until the read times out.
        StandInHidDevice.EchoConnection.silent = true;
        module.SendData(REPORT, js.callback("SendData"));
        // The pause lets the read start before the close. closedInTransfer staying false shows
        // that the close waited for the read to end, and the send answers 1 because no reply came.
        Thread.sleep(1000);
        module.CloseDevice();
        assertEquals(1, answer("SendData").getIntValue("return"));
        assertFalse(StandInHidDevice.EchoConnection.closedInTransfer);
    }

    @Test
    public void pluggingInAsksForPermission() {
        // After a listing, plugging in an unknown device is expected to make the module ask the
        // system for permission for it.
        module.getHidDeviceList(null);
        StandInHidDevice other = new StandInHidDevice(0x1A86, 0xE010);
        other.plugIn();
        assertTrue(other.permissionAsked());
    }

    @Test
    public void unpluggingClosesWithFlagZero() throws InterruptedException {
        open();
        device.unplug();
        assertEquals(0, answer("usbEvent").getIntValue("flag"));
        // Unplugging the open device sends flag 0 and drops the connection without a call to
        // CloseDevice.
        assertFalse(module.usbHidDevice.isConnection);
    }

    @Test
    public void unpluggingAnotherDeviceLeavesTheOpenOneOpen() throws InterruptedException {
        open();
        StandInHidDevice other = new StandInHidDevice(0x1A86, 0xE010);
        other.plugIn();
        // Detaching a different device must not close the open one, so a send afterwards still
        // answers 0.
        other.unplug();
        assertTrue(module.usbHidDevice.isConnection);
        assertEquals(0, sendData(REPORT).getIntValue("return"));
    }

    @Test
    public void replyReadInTheBackgroundReachesRecvEvent() throws InterruptedException {
        open();
        // With no callback the reply goes to recvEvent. Here recvData is exactly the echoed
        // report, not the padded 64-byte buffer seen in sendsAndGetsTheReply.
        module.SendData(REPORT, null);
        JSONObject event = answer("recvEvent");
        assertEquals(0, event.getIntValue("return"));
        assertArrayEquals(REPORT, event.getObject("recvData", byte[].class));
    }

    @Test
    public void listWithoutInstanceAnswersMinusOne() throws InterruptedException {
        // With no instance, the list answers return -1 and an empty data array.
        module.mWXSDKInstance = null;
        module.getHidDeviceList(js.callback("getHidDeviceList"));
        JSONObject list = answer("getHidDeviceList");
        assertEquals(-1, list.getIntValue("return"));
        assertTrue(list.getJSONArray("data").isEmpty());
    }

    @Test
    public void openingAPairNotPluggedInFails() throws InterruptedException {
        JSONObject answer = openDevice(0x1234, 0x5678);
        // No device has these ids, so open fails with return 1 and a fixed msg text.
        assertEquals(1, answer.getIntValue("return"));
        assertEquals("打开失败", answer.getString("msg"));
    }

    @Test
    public void sendingWithNothingOpenAnswersOne() throws InterruptedException {
        assertEquals(1, sendData(REPORT).getIntValue("return"));
    }

    @Test
    public void hidManageOpensAndSendsByKey() throws InterruptedException {
        // Permission is granted before opening, so HidManage opens at once and answers 0 without
        // asking.
        device.allow();
        HidManage manage = new HidManage(RuntimeEnvironment.getApplication());
        manage.OpenDevice(VID, PID, js.callback("HidManage.OpenDevice"));
        assertEquals(0, answer("HidManage.OpenDevice").getIntValue("return"));
        // The key is built the same way as on open: space-padded %4x, so for example " 483_5750".
        manage.SendData(String.format("%4x_%4x", VID, PID), REPORT, js.callback("HidManage.SendData"));
        // data is the reply as upper-case hex: the echoed 01 02 FE followed by the zero padding.
        assertTrue(answer("HidManage.SendData").getString("data").startsWith("0102FE00"));
    }

    @Test
    public void hidManageAnswersErrorForAnUnknownKey() throws InterruptedException {
        new HidManage(RuntimeEnvironment.getApplication()).SendData("never opened", REPORT,
                js.callback("HidManage.SendData"));
        // A key that was never opened answers with an object that holds an error field.
        assertTrue(answer("HidManage.SendData").containsKey("error"));
    }
}
