/*
 * Finds the first attached USB device with a matching vendor ID, registers a broadcast receiver
 * and asks the user for permission to use it. When the permission reply arrives, the receiver
 * opens and configures the device as a serial port, attaches the shared SerialReader as the read
 * callback, sets ready and starts a thread that keeps writing a single byte to it. All state is
 * static, so Init must run before isReady, onFrameUpdate or getValue give anything useful, and
 * every instance sees the same connection.
 */
package com.project.unityotglib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.project.unityotglib.usbserial.UsbSerialDevice;

import java.util.HashMap;
import java.util.Map;

public class OtgReader {
    /**
     * The permission PendingIntent and the receiver's filter both use this string, so the reply
     * reaches onReceive only while the two match.
     */
    private static final String ACTION_USB_PERMISSION = "unity.btread.unityreadbt.USB_PERMISSION";
    private static UsbManager usbManager = null;
    private static UsbDevice device;
    private static UsbDeviceConnection connection;
    private static UsbSerialDevice serial;
    private static Context context;

    /**
     * The single reader that receives every serial chunk; getValue returns its latest decoded
     * message.
     */
    private static SerialReader reader = new SerialReader();
    private static String debugValue = "";

    /**
     * Set only once the port is open, configured and reading, so it gates the writes in
     * onFrameUpdate.
     */
    private static boolean ready = false;

    public static void Init(Context mContext){
        Log.d("Serial", "Init.");
        IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        context = mContext;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();

        // With no USB devices attached nothing happens, no receiver is registered and ready stays
        // false.
        if (!usbDevices.isEmpty()) {
            boolean keep = true;
            debugValue = "Arduino not found";
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                device = entry.getValue();
                int deviceVID = device.getVendorId();
                if (deviceVID == 0x2341) {// Arduino Vendor ID
                    debugValue = "Found Arduino.";
                    // The receiver is registered before the permission request, so the reply
                    // broadcast is caught, and only when a device matched.
                    context.registerReceiver(broadcastReceiver, usbFilter);
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, pi);
                    keep = false;
                } else {
                    // A non-matching entry leaves device null, so when no entry matches device
                    // ends up null.
                    connection = null;
                    device = null;
                }

                // The loop stops at the first match, so later devices are ignored; HashMap order
                // is unspecified, so with several matching devices which one is picked is not
                // fixed.
                if (!keep)
                    break;
            }
        }
    }

    private static final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ACTION_USB_PERMISSION)) {
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);// user granted permission for this usb device
                // On denial nothing is opened and ready stays false.
                if (granted) {
                    debugValue = "Granted";
                    Log.d("Serial", "Granted!");
                    connection = usbManager.openDevice(device);
                    debugValue = "Connection... " + (connection == null);
                    // A null connection ends the handler early, leaving ready false.
                    if (connection == null) return;
                    // Passing true forces the claim of interface 0 even if a kernel driver holds
                    // it.
                    connection.claimInterface(device.getInterface(0), true);

                    // The factory returns null for an unsupported device, in which case the status
                    // text records the device name and the support check.
                    serial = UsbSerialDevice.createUsbSerialDevice(device, connection);
                    if (serial == null){
                        debugValue = "Serial is null";
                        debugValue += device.getDeviceName() + " " + (device == null) + " \n" + UsbSerialDevice.isSupported(device);
                    }
                    else {
                        debugValue = "Serial";
                        if(serial.open()) {
                            // Line settings are applied after open succeeds and before reading
                            // starts.
                            serial.setBaudRate(9600);
                            serial.setDataBits(8);
                            serial.setStopBits(1);
                            serial.setParity(0);
                            serial.setFlowControl(0);
                            serial.read(reader);

                            // ready is set only after the read callback is registered, so a ready
                            // port is already delivering data to the reader.
                            ready = true;
                            debugValue = "Openned";

                            // keeps polling the device at roughly 60 Hz
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (true) {
                                        serial.write(new byte[]{1});
                                        try {
                                            // An interrupt is printed and the loop goes on
                                            // writing.
                                            Thread.sleep(16);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();
                        }
                        else
                            debugValue = "Not Openned";
                    }

                }
            }
            else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
                // These branches only change the status text; serial, connection and ready are
                // left as they are.
                debugValue = "Attached";
            }
            else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
                debugValue = "Detached";
            }
        }
    };

    public boolean isReady(){ return ready; }

    /**
     * Sends the same one-byte write as the polling thread, and does nothing until the port is
     * ready.
     */
    public void onFrameUpdate(){
        if (ready) {
            serial.write(new byte[]{1});
        }
    }

    /**
     * Null until the reader has decoded its first full message.
     */
    public String getValue(){
        return reader.finalValue;
    }
}
