/*
 * Wraps one Android MIDI device's info and, at construction, splits its ports into sorted input
 * and output port-number arrays. openPort opens the device through the MIDI manager, or, for a
 * Bluetooth device, hands the listener a device already held by MidiController.BluetoothMIDI.
 */
package com.renlatro.concertgrandpiano;

import android.bluetooth.BluetoothDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedList;

class MidiDeviceDescription {
    public final int id;
    public final int type;
    public final String name;
    /**
     * Sorted ascending, and null rather than empty when the device has no input ports, so callers
     * must check for null before indexing.
     */
    public final int[] inputs;
    /**
     * Follows the same rule as inputs: sorted, or null when there are no output ports.
     */
    public final int[] outputs;
    public final MidiDeviceInfo midiDeviceInfo;

    public MidiDeviceDescription(MidiDeviceInfo midiDeviceInfo){
        this.midiDeviceInfo = midiDeviceInfo;
        this.id = midiDeviceInfo.getId();
        this.type = midiDeviceInfo.getType();
        Bundle props = midiDeviceInfo.getProperties();
        // This is null when the device's bundle holds no name property.
        this.name = props.getString(MidiDeviceInfo.PROPERTY_NAME);
        LinkedList<Integer> inputList = new LinkedList<>();
        LinkedList<Integer> outputList = new LinkedList<>();
        MidiDeviceInfo.PortInfo[] portInfos = midiDeviceInfo.getPorts();
        for(MidiDeviceInfo.PortInfo portInfo : portInfos) {
            int portType = portInfo.getType();
            // Any port whose type is not TYPE_INPUT is counted as an output.
            if(portType == MidiDeviceInfo.PortInfo.TYPE_INPUT) inputList.add(portInfo.getPortNumber());
            else outputList.add(portInfo.getPortNumber());
        }
        final int inputCount = inputList.size();
        final int outputCount = outputList.size();
        if(inputCount > 0) {
            // Sorting before copying turns ports reported as 2, 0, 1 into {0, 1, 2}.
            Collections.sort(inputList);
            this.inputs = new int[inputCount];
            for(int i=0; i < inputCount; i++) {
                this.inputs[i] = inputList.get(i);
            }
        }
        else this.inputs = null;
        if(outputCount > 0) {
            Collections.sort(outputList);
            this.outputs = new int[outputCount];
            for(int i=0; i < outputCount; i++) {
                this.outputs[i] = outputList.get(i);
            }
        }
        else this.outputs = null;
    }

    public void openPort(MidiManager midiManager, MidiManager.OnDeviceOpenedListener openedListener) {
        if (this.type == MidiDeviceInfo.TYPE_BLUETOOTH) {
            // The listener is called directly on the caller's thread with the device held by
            // MidiController.BluetoothMIDI; nothing is opened here.
            openedListener.onDeviceOpened(MidiController.BluetoothMIDI.getOpenedMidiDevice());
        } else {
            // A null handler makes the manager deliver the callback on the main thread.
            midiManager.openDevice(this.midiDeviceInfo, openedListener, null);
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        // Returns null for any non-Bluetooth device; otherwise returns the device stored under the
        // Bluetooth property of the info bundle.
        return this.type != MidiDeviceInfo.TYPE_BLUETOOTH ? null : (BluetoothDevice)this.midiDeviceInfo.getProperties().getParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
    }
}
