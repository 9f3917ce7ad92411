package com.project.unityotglib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Stand-in for Unity, the host that loads the plug-in: plugs an Arduino in, starts OtgReader as a
 * game does, allows the USB permission prompt as the user does, then runs frames for each reading
 * in the system property "readings" (comma-separated).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Arduino.class)
public class UnityHost {
    static void answerPrompt(boolean allow) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("unity.btread.unityreadbt.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void runFrames(OtgReader game, String reading) throws InterruptedException {
        Arduino.reading = reading;
        for (long end = System.currentTimeMillis() + 5000; !reading.equals(game.getValue()) && System.currentTimeMillis() < end; ) {
            game.onFrameUpdate();
            Thread.sleep(16);
        }
    }

    @Test
    public void run() throws InterruptedException {
        Arduino.plug(0x2341);
        OtgReader.Init(RuntimeEnvironment.getApplication());
        answerPrompt(true);
        OtgReader game = new OtgReader();
        System.out.println("ready: " + game.isReady());
        for (String reading : System.getProperty("readings", "").split(",")) {
            runFrames(game, reading);
            System.out.println("Arduino sends " + reading + ", game shows " + game.getValue());
        }
    }
}
