/*
 * Robolectric shadows that attach a CDC ACM board to UsbManager and script its transfers.
 */
package com.project.unityotglib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;

/**
 * Stand-in for the board on the phone's OTG cable, an Arduino Uno (CDC ACM): plug() attaches it to
 * Robolectric's UsbManager, and this shadow of its connection plays the sketch, which answers each
 * poll byte 1 with the current reading while the line is 9600 8N1. Manager makes openDevice fail, as
 * Android's does, once the board is unplugged.
 */
@Implements(UsbDeviceConnection.class)
public class Arduino extends ShadowUsbDeviceConnection {
    private static final byte[] LINE_9600_8N1 = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};
    public static volatile String reading = "";
    private final byte[] lineCoding = new byte[7];

    public static UsbDevice plug(int vendorId) {
        UsbInterface comm = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 255)});
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new UsbInterface[]{comm, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + vendorId, vendorId, 0x0043, 2, 0, 0, "Arduino", "Uno",
                "1.0", new UsbConfiguration[]{config}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) { return null; }
        });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /**
     * Always returns length, never Android's negative failure value; only request 0x20 is used,
     * and it copies the line coding.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == 0x20) System.arraycopy(buffer, 0, lineCoding, 0, lineCoding.length);
        return length;
    }

    /**
     * Ignores endpoint and timeout, reports all bytes sent, and answers each byte 1 with the
     * reading while the coding is 9600 8N1.
     */
    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        for (int i = 0; i < length; i++)
            if (buffer[i] == 1 && Arrays.equals(lineCoding, LINE_9600_8N1)) writeIncomingData(reading.getBytes());
        return length;
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return getDeviceList().containsKey(device.getDeviceName()) ? super.openDevice(device) : null;
        }
    }
}
