/*
 * Holds the callback type through which read hands over each received packet.
 */
package com.project.unityotglib.usbserial;

public interface UsbSerialInterface {
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
