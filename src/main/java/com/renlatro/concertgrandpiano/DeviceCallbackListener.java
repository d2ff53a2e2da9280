/*
 * Callbacks told when a MIDI device is attached to or detached from the system.
 */
package com.renlatro.concertgrandpiano;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
interface DeviceCallbackListener {

    void onDeviceAdded(MidiDeviceDescription midiDeviceInfo);

    void onDeviceRemoved(MidiDeviceDescription midiDeviceInfo);
}
