/*
 * Appends incoming byte chunks to a static 1024-byte buffer and cuts it into fixed 14-byte
 * messages, decoding each as UTF-8 into finalValue, which holds only the latest. Leftover bytes
 * move to the front and wait for the next callback.
 */
package com.project.unityotglib;

import com.project.unityotglib.usbserial.UsbSerialInterface;

import java.io.UnsupportedEncodingException;

public class SerialReader implements UsbSerialInterface.UsbReadCallback {
    private static byte [] buffer = new byte[1024];
    private static int bufferSize = 0;
    private static int messageSize = 14;
    public static String finalValue;

    @Override
    public void onReceivedData(byte[] b) {
        if (b.length != 0) {
            int length = b.length;

            // A chunk that would push past 1024 bytes makes arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(b, 0, buffer, bufferSize, length);

            bufferSize += length;
        }

        // consume complete fixed-size messages, keeping the latest one
        if (bufferSize >= messageSize) {
            do {
                try {
                    finalValue = new String(buffer, 0, messageSize, "UTF-8");
                    if(bufferSize > messageSize) {
                        // With 30 bytes buffered: first pass shifts 16 bytes, leaving 16; second
                        // leaves 2, which wait; finalValue holds the second message.
                        System.arraycopy(buffer, messageSize, buffer, 0, bufferSize - messageSize);
                    }
                    bufferSize -= messageSize;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } while (bufferSize >= messageSize);
        }
    }
}
