package com.renlatro.concertgrandpiano;

/**
 * Sizes of MIDI channel messages.
 */
class MidiUtil {
    /**
     * The length of the whole message that the channel status byte starts, status byte included:
     * 2 for program change and channel pressure, 3 for the other channel messages.
     */
    static int getTotalMessageSize(byte statusByte) {
        switch(statusByte & 0xF0) {
            case 0xC0:
            case 0xD0:
                return 2;
            default:
                return 3;
        }
    }
}
