/*
 * Feeds SerialReader a stream of 14-character readings in uneven chunks and checks that the static
 * finalValue holds the latest complete one.
 */
package com.project.unityotglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SerialReaderTest {
    @Test
    public void joinsChunksIntoMessagesAndKeepsTheLatest() {
        SerialReader reader = new SerialReader();
        String stream = "T=21.50C H=40%T=22.25C H=41%T=23.00C H=42%";
        reader.onReceivedData(stream.substring(0, 5).getBytes());
        reader.onReceivedData(new byte[0]);
        assertNull(SerialReader.finalValue);
        // Bytes 5 to 30 finish readings one and two plus two bytes of the third, so the second is
        // the latest.
        reader.onReceivedData(stream.substring(5, 30).getBytes());
        assertEquals("T=22.25C H=41%", SerialReader.finalValue);
        reader.onReceivedData(new byte[0]);
        assertEquals("T=22.25C H=41%", SerialReader.finalValue);
        reader.onReceivedData(stream.substring(30).getBytes());
        assertEquals("T=23.00C H=42%", SerialReader.finalValue);
    }
}
