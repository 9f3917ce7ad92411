/*
 * Drives a USB CDC ACM serial port over an Android UsbDeviceConnection. open claims the CDC data
 * interface, takes its bulk endpoints, turns DTR and RTS on and sends the line coding. Each setter
 * patches the shared seven-byte lineCoding array and resends all of it, so earlier settings
 * persist. read and write use the endpoints that open found.
 */
package com.project.unityotglib.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * A USB CDC ACM serial port: line settings go to the communications interface 0 as class requests,
 * data through the bulk endpoints of the data interface.
 */
public class UsbSerialDevice {
    private static final int TIMEOUT = 100;
    private final UsbDeviceConnection connection;
    private final UsbInterface data;
    /**
     * Set by open; with several bulk endpoints in one direction, the last one found wins.
     */
    private UsbEndpoint in, out;
    // dwDTERate little-endian, bCharFormat, bParityType, bDataBits: 9600 8N1
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface data) {
        this.connection = connection;
        this.data = data;
    }

    /**
     * Scans interfaces in order and returns the first of class CDC data, or null, which
     * isSupported and createUsbSerialDevice turn into false and null.
     */
    private static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++)
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) return device.getInterface(i);
        return null;
    }

    public static boolean isSupported(UsbDevice device) { return dataInterface(device) != null; }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        UsbInterface data = dataInterface(device);
        return data == null ? null : new UsbSerialDevice(connection, data);
    }

    public boolean open() {
        // Force true lets Android detach a kernel driver from the interface; a failed claim ends
        // open at once.
        if (!connection.claimInterface(data, true)) return false;
        // open succeeds only if both directions are found and both control requests return
        // non-negative; the && chain sends the line coding only after the line state succeeded.
        for (int i = 0; i < data.getEndpointCount(); i++) {
            UsbEndpoint e = data.getEndpoint(i);
            if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (e.getDirection() == UsbConstants.USB_DIR_IN) in = e; else out = e;
        }
        // SET_CONTROL_LINE_STATE with DTR and RTS on
        return in != null && out != null && connection.controlTransfer(0x21, 0x22, 3, 0, null, 0, TIMEOUT) >= 0 && sendLineCoding();
    }

    /**
     * Request type 0x21 is a host-to-device class request to an interface, here index 0; a
     * negative result counts as failure.
     */
    private boolean sendLineCoding() {
        return connection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, TIMEOUT) >= 0;
    }

    public void setBaudRate(int baudRate) {
        // Stores the rate least significant byte first, e.g. 115200 = 0x0001C200 becomes 00 C2 01
        // 00; the setters discard the send result.
        for (int i = 0; i < 4; i++) lineCoding[i] = (byte) (baudRate >> 8 * i);
        sendLineCoding();
    }

    public void setStopBits(int stopBits) {
        // Any value but 2 becomes 0, which is one stop bit in CDC coding.
        lineCoding[4] = (byte) (stopBits == 2 ? 2 : 0);
        sendLineCoding();
    }

    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        sendLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        sendLineCoding();
    }

    public void setFlowControl(int flowControl) {}

    public void read(final UsbSerialInterface.UsbReadCallback callback) {
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, in);
        final ByteBuffer buffer = ByteBuffer.allocate(in.getMaxPacketSize());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Repeats until queue fails or requestWait returns another request;
                // buffer.position() is taken as the received length, so a 14-byte packet becomes a
                // 14-byte array, and clear resets the buffer for the next queue.
                while (request.queue(buffer, buffer.capacity()) && connection.requestWait() == request) {
                    byte[] received = new byte[buffer.position()];
                    buffer.flip();
                    buffer.get(received);
                    buffer.clear();
                    // The callback runs on this reader thread.
                    callback.onReceivedData(received);
                }
            }
        }).start();
    }

    public void write(byte[] bytes) {
        connection.bulkTransfer(out, bytes, bytes.length, TIMEOUT);
    }
}
