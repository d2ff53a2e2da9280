/*
 * Feeds raw byte streams to OutPortListener.onSend and checks which proxy calls come out. Covered:
 * running status, note on with velocity 0, SysEx, real-time and system common bytes, controllers
 * and two-byte messages.
 */
package com.renlatro.concertgrandpiano;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class OutPortListenerTest {
    private final List<String> heard = new ArrayList<>();
    private final OutPortListener listener = new OutPortListener(new OutPortHandlerProxy() {
        public void noteOn(int noteNumber, int velocity) { heard.add("on " + noteNumber + " " + velocity); }
        public void noteOff(int noteNumber) { heard.add("off " + noteNumber); }
        public void sustainPedal(boolean isDown) { heard.add(isDown ? "down" : "up"); }
        public void allNoteOff() { heard.add("all off"); }
    });

    /**
     * Puts the bytes at offset 1 with a spare byte on each side, so the listener must use offset
     * and count instead of reading the whole array.
     */
    private void send(int... bytes) throws Exception {
        byte[] buffer = new byte[bytes.length + 2];
        for(int i = 0; i < bytes.length; i++) buffer[i + 1] = (byte)bytes[i];
        listener.onSend(buffer, 1, bytes.length, 0);
    }

    @Test
    public void notesWithRunningStatusAndVelocityZero() throws Exception {
        // A leading 0x40 has no status and is dropped. Running status turns 62, 0 into a note on
        // with velocity 0, heard as "off 62". The 0x80 64 note off is completed by the 10 in the
        // next call, so message state carries over between calls.
        send(0x40, 0x93, 60, 100, 62, 0, 0x80, 64);
        send(10);
        assertEquals(List.of("on 60 100", "off 62", "off 64"), heard);
    }

    @Test
    public void sysExIsSkippedAndResetSilencesAll() throws Exception {
        // Everything between 0xF0 and 0xF7 is skipped, including the 0x90 inside it; 0xFF then
        // gives "all off".
        send(0xF0, 0x7E, 0x90, 0x7F, 0xF7, 0x90, 60, 1, 0xFF);
        assertEquals(List.of("on 60 1", "all off"), heard);
    }

    @Test
    public void clockKeepsRunningStatusAndSongPositionOrTimeCodeEndIt() throws Exception {
        // A 0xF8 clock in mid-message keeps running status, so 61, 0xF8, 0 is a note on with
        // velocity 0 ("off 61"). 0xF2 with two data bytes and 0xF1 with one end running status, so
        // the trailing 62, 0 is ignored.
        send(0x90, 60, 100, 0xF8, 61, 0xF8, 0, 0xF2, 1, 2, 0xF1, 3, 62, 0);
        assertEquals(List.of("on 60 100", "off 61"), heard);
    }

    @Test
    public void controllersAndTwoByteMessagesKeepInStep() throws Exception {
        // Controller 64 with value 64 is pedal down and 63 is up. 0x7B is all notes off, and
        // controller 7 is ignored. 0xC2 and 0xD0 take one data byte each (6 is running-status
        // program change), so 0x91 70 80 still decodes.
        send(0xB0, 64, 64, 64, 63, 0x7B, 0, 7, 100, 0xC2, 5, 6, 0xD0, 9, 0x91, 70, 80);
        assertEquals(List.of("down", "up", "all off", "on 70 80"), heard);
    }
}
