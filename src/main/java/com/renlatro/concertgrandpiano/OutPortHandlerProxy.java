/*
 * Callbacks through which a MIDI parser delivers note, pedal and all-notes-off events.
 */
package com.renlatro.concertgrandpiano;

interface OutPortHandlerProxy {
    void noteOn(int noteNumber, int velocity);
    void noteOff(int noteNumber);
    void sustainPedal(boolean isDown);
    void allNoteOff();
}
