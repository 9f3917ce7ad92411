/*
 * Runs OtgReader under Robolectric with the configured USB shadows and checks, step by step, that
 * it stays not ready until a board with vendor ID 0x2341 is attached and the permission broadcast
 * allows it, then that readings reach getValue.
 */
package com.project.unityotglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Arduino.class, Arduino.Manager.class})
public class OtgReaderTest {
    @Test
    public void connectsOnlyToAnAllowedArduinoThenPollsAndReads() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        OtgReader game = new OtgReader();
        // A frame before Init is expected to pass without error.
        game.onFrameUpdate();
        OtgReader.Init(app);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertFalse(game.isReady());
        assertNull(game.getValue());

        // With only the 0x2A03 board attached, Init registers no receiver, so an allowed prompt
        // changes nothing.
        Arduino.plug(0x2A03);
        OtgReader.Init(app);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        UnityHost.answerPrompt(true);
        assertFalse(game.isReady());

        UsbDevice uno = Arduino.plug(0x2341);
        OtgReader.Init(app);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        UnityHost.answerPrompt(false);
        assertFalse(game.isReady());
        ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        // After a denial, removing the board makes the Manager shadow's openDevice return null, so
        // even an allowed prompt leaves it not ready.
        usb.removeUsbDevice(uno);
        UnityHost.answerPrompt(true);
        assertFalse(game.isReady());
        usb.addOrUpdateUsbDevice(uno, false);

        UnityHost.answerPrompt(true);
        assertTrue(game.isReady());
        Arduino.reading = "T=21.50C H=40%";
        // Waits up to 50 × 100 ms for the first reading, with no frame update.
        for (int i = 0; i < 50 && game.getValue() == null; i++) Thread.sleep(100);
        assertEquals("T=21.50C H=40%", game.getValue());
        UnityHost.runFrames(game, "T=22.25C H=41%");
        assertEquals("T=22.25C H=41%", game.getValue());
    }
}
