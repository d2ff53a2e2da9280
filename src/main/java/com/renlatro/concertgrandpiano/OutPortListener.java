package com.renlatro.concertgrandpiano;

import android.media.midi.MidiReceiver;

import java.io.IOException;

/**
 * Parses a raw MIDI byte stream. Parser state lives in fields, so a message split across onSend
 * calls is still assembled.
 */
class OutPortListener extends MidiReceiver {
    private OutPortHandlerProxy messageHandler;

    public OutPortListener(OutPortHandlerProxy messageHandler){
        this.messageHandler = messageHandler;
    }

    private byte curByte;
    private int curInt;
    private final byte[] chMsgBuff = new byte[]{0,0,0};
    private boolean isSysExEnabled = false;
    private int targetBuffIndex = 0;
    private int curDataByteSize = 0;
    private int recentDataByteSize = 0;

    int msgIndex;
    int status;
    int noteNumber;
    int velocity;
    int controlNumber;

    @Override
    public final void onSend(byte[] buffer, int offset, int count, long timestamp) throws IOException {
        for(msgIndex = 0; msgIndex < count; msgIndex++, offset++) {
            curByte = buffer[offset];
            curInt = curByte & 0xFF;
            if(curInt >= 0x80) {
                if(curInt >= 0xF0) {
                    // 0xFF (system reset) silences all notes. Data bytes between 0xF0 and 0xF7 are
                    // skipped. Other system common bytes (0xF1-0xF6) end the channel status, so their
                    // data bytes are dropped; real-time bytes are ignored and keep it.
                    if (curInt == 0xFF) {
                        messageHandler.allNoteOff();
                    }
                    else if (curInt == 0xF0) {
                        isSysExEnabled = true;
                    }
                    else if (curInt == 0xF7){
                        isSysExEnabled = false;
                    }
                    else if (curInt < 0xF8) {
                        chMsgBuff[0] = 0;
                    }
                }
                else {
                    chMsgBuff[0] = curByte;
                    // The total includes the status byte, so one less gives the number of data
                    // bytes to collect.
                    recentDataByteSize = curDataByteSize = MidiUtil.getTotalMessageSize(curByte) - 1;
                    targetBuffIndex = 0;
                }
            }
            else if(!isSysExEnabled){
                // Data bytes without a channel status, before any or after a system common byte,
                // are dropped. A stored status is never 0 because it is at least 0x80.
                if(chMsgBuff[0] != 0) {
                    ++targetBuffIndex;
                    chMsgBuff[targetBuffIndex] = curByte;
                    if(targetBuffIndex == curDataByteSize) {
                        processChMsgBuff();
                        // Running status: the status byte is kept, so later data bytes without a
                        // new status form another message of the same kind.
                        curDataByteSize = recentDataByteSize;
                        targetBuffIndex = 0;
                    }
                }
            }
        }
    }

    private void processChMsgBuff(){
        // The channel nibble is masked off, so all 16 channels are handled alike.
        status = chMsgBuff[0] & 0xF0;
        if(status == 0x80 || status == 0x90) {
            noteNumber = chMsgBuff[1];
            velocity = chMsgBuff[2];
            // A note-on with velocity 0 is treated as note-off.
            if (status == 0x80 || velocity == 0) {
                messageHandler.noteOff(noteNumber);
            }
            else {
                messageHandler.noteOn(noteNumber, velocity);
            }
        }
        else if(status == 0xB0) {
            controlNumber = chMsgBuff[1];
            if(controlNumber == 0x40) {
                // The pedal counts as down for values 64–127.
                messageHandler.sustainPedal(chMsgBuff[2] >= 64);
            }
            else if(controlNumber == 0x7B) {
                // Controller 0x7B is All Notes Off.
                messageHandler.allNoteOff();
            }
        }
    }
}
