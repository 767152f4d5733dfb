// Stand-in for a USB HID device and for Android's part around it under Robolectric: plugging it in,
// unplugging it and the user's "allow" in the system's permission dialog. The device is an echo
// device: each report written to it comes back as its answer.
package com.example.uniplugin_hid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInHidDevice {
    public final UsbDevice device;

    /** A device with one HID interface that holds an IN and an OUT interrupt endpoint. */
    public StandInHidDevice(int vid, int pid) {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        final String serial = String.format("%04X%04X", vid, pid);
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + serial, vid, pid, 0, 0, 0, "Stand-in", "HID echo",
                "1.0", new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    public void plugIn() {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    public void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /**
     * The user allows the app to use the device; the system answers the last permission request by
     * sending its PendingIntent with the device and the grant filled in.
     */
    public void allow() {
        usbManager().grantPermission(device);
        PendingIntent request = ((AskingUsbManager) Shadow.extract(usbManager())).asked.remove(device);
        if (request != null) {
            try {
                request.send(application(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether the app has asked the system for permission to use the device. */
    public boolean permissionAsked() {
        return ((AskingUsbManager) Shadow.extract(usbManager())).asked.containsKey(device);
    }

    private void broadcast(Intent intent) {
        application().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static UsbManager usbManager() {
        return (UsbManager) application().getSystemService(Context.USB_SERVICE);
    }

    /** Android's USB service, which notes each permission request that its dialog would show. */
    @Implements(UsbManager.class)
    public static class AskingUsbManager extends ShadowUsbManager {
        private final Map<UsbDevice, PendingIntent> asked = new ConcurrentHashMap<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // Only records the request. No dialog is shown and no answer is sent until allow(),
            // whereas Android asks the user through a system dialog.
            asked.put(device, pi);
        }
    }

    /** The open connection to an echo device: what goes out on the OUT endpoint comes back on IN. */
    @Implements(UsbDeviceConnection.class)
    public static class EchoConnection {
        /** Set by a test: the device takes reports and answers none. */
        public static volatile boolean silent;
        /** Set by a test: the system refuses to let the app claim the interface. */
        public static volatile boolean refuseClaims;
        /** Connections whose claim was refused and that are not closed yet. */
        public static final Set<EchoConnection> refusedOpen = ConcurrentHashMap.newKeySet();
        /** Set when a connection is closed while a transfer on it still runs. */
        public static volatile boolean closedInTransfer;

        private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        private final AtomicInteger transfers = new AtomicInteger();

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            // The interface and force arguments are ignored; only refuseClaims decides the result.
            if (refuseClaims) {
                refusedOpen.add(this);
            }
            return !refuseClaims;
        }

        @Implementation
        protected void close() {
            // Releases nothing, unlike Android's close; it only updates the test's bookkeeping.
            refusedOpen.remove(this);
            if (transfers.get() > 0) {
                closedInTransfer = true;
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // OUT writes always succeed at once and ignore the timeout, whereas a real device may
            // stall or fail.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (!silent) {
                    answers.add(Arrays.copyOf(buffer, length));
                }
                return length;
            }
            transfers.incrementAndGet();
            try {
                // An IN read returns the next echoed report, or -1 after the timeout. A report
                // longer than length is cut short and the rest is discarded.
                byte[] answer = answers.poll(timeout, TimeUnit.MILLISECONDS);
                if (answer == null) {
                    return -1;
                }
                int count = Math.min(answer.length, length);
                System.arraycopy(answer, 0, buffer, 0, count);
                return count;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            } finally {
                transfers.decrementAndGet();
            }
        }
    }
}
