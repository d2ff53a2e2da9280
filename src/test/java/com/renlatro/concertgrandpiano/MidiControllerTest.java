/*
 * Exercises MidiController against the loopback MIDI service installed before each test. Covered:
 * listing devices and their add and remove callbacks, sending to a device and hearing the messages
 * decoded back, reporting failed opens, and the static BluetoothMIDI scan-and-open path. Every
 * callback appends a string to the one heard list, so a test checks both what happened and its
 * order with a single list comparison. BluetoothMIDI keeps static state, so it is released after
 * each test.
 */
package com.renlatro.concertgrandpiano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.media.midi.MidiDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

import loopbackmidi.LoopbackMidiService;

@RunWith(RobolectricTestRunner.class)
public class MidiControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared log of callbacks from the device, port, proxy and scan listeners; entry order is
     * callback order.
     */
    private final List<String> heard = new ArrayList<>();
    private LoopbackMidiService service;
    private MidiController controller;
    private final MidiController.BluetoothMIDI.IScanCallbackProxy proxy = new MidiController.BluetoothMIDI.IScanCallbackProxy() {
        public void onScanResult(String deviceName, String address) { heard.add("found " + deviceName); }
        public void onBatchScanResults(String[] deviceNames, String[] addresses) { heard.add("batch " + addresses.length); }
        public void onScanFailed(int errorCode) { heard.add("failed " + errorCode); }
    };

    /**
     * Prefixes entries with "in" or "out" to tell the input-port listener from the output-port
     * one.
     */
    private class Listener implements ConnectionListener {
        private final String side;
        Listener(String side) { this.side = side; }
        public void onPortOpenSucceeded() { heard.add(side + " open"); }
        public void onPortOpenFailed() { heard.add(side + " port failed"); }
        public void onDeviceOpenFailed() { heard.add(side + " device failed"); }
    }

    @Before
    public void setUp() {
        // A fresh service for each test. The controller is built after it, so plugIn in a test
        // reaches the controller's device callback.
        service = LoopbackMidiService.install();
        controller = new MidiController(context, new DeviceCallbackListener() {
            public void onDeviceAdded(MidiDeviceDescription d) { heard.add("added " + d.name); }
            public void onDeviceRemoved(MidiDeviceDescription d) { heard.add("removed " + d.name); }
        }, new Listener("in"), new Listener("out"), new OutPortHandlerProxy() {
            public void noteOn(int noteNumber, int velocity) { heard.add("on " + noteNumber + " " + velocity); }
            public void noteOff(int noteNumber) { heard.add("off " + noteNumber); }
            public void sustainPedal(boolean isDown) { heard.add(isDown ? "down" : "up"); }
            public void allNoteOff() { heard.add("all off"); }
        });
    }

    @After
    public void tearDown() {
        // Clears BluetoothMIDI's static scan and device state, so the next test's init starts
        // fresh.
        MidiController.BluetoothMIDI.release();
    }

    @Test
    public void listsDevicesAndHearsThemComeAndGo() throws Exception {
        // With no devices the result is null, not an empty array.
        assertNull(controller.getMidiDeviceDescriptions(true));
        MidiDeviceInfo info = service.plugIn("Loopback");
        // Both the true and false lists hold the same single device, with one input and one
        // output, each port 0.
        for(boolean outPort : new boolean[]{true, false}) {
            MidiDeviceDescription[] found = controller.getMidiDeviceDescriptions(outPort);
            assertEquals(1, found.length);
            assertEquals("Loopback", found[0].name);
            assertArrayEquals(new int[]{0}, found[0].inputs);
            assertArrayEquals(new int[]{0}, found[0].outputs);
            // Only Bluetooth devices carry a BluetoothDevice; a loopback device gives null.
            assertNull(found[0].getBluetoothDevice());
        }
        service.unplug(info);
        assertEquals(List.of("added Loopback", "removed Loopback"), heard);

        // The Robolectric adapter starts disabled and location starts enabled; each check follows
        // the setting flipped just before it.
        assertFalse(MidiController.isBluetoothEnabled(context));
        shadowOf(((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        assertTrue(MidiController.isBluetoothEnabled(context));
        assertTrue(MidiController.isLocationEnabled(context));
        shadowOf((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertFalse(MidiController.isLocationEnabled(context));
    }

    @Test
    public void playsToAndListensToADevice() throws Exception {
        service.plugIn("Loopback");
        MidiDeviceDescription device = controller.getMidiDeviceDescriptions(true)[0];
        // Messages are written to the device's input port. The loopback returns them on output
        // port 0, where the controller's listener decodes them for the proxy.
        controller.openInput(device, device.inputs[0]);
        controller.openOutput(device, device.outputs[0]);
        heard.clear();
        controller.sendNoteOn(2, 60, 100);
        controller.sendNoteOff(2, 60);
        controller.sendSustainPedal(0, true);
        controller.send(3);
        controller.sendNoteOn(15, 61, 127);
        // Channels are not reported; send(3) also arrives as a sustain-pedal down, and channel 15
        // with velocity 127 passes through unchanged.
        assertEquals(List.of("on 60 100", "off 60", "down", "down", "on 61 127"), heard);

        List<byte[]> bytes = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        MidiDeviceInfo info = device.midiDeviceInfo;
        android.media.midi.MidiManager manager = (android.media.midi.MidiManager)context.getSystemService(Context.MIDI_SERVICE);
        // A second, independent opener on the same device, which records the raw bytes and
        // timestamps coming out of output port 0.
        manager.openDevice(info, midiDevice -> midiDevice.openOutputPort(0).onConnect(new android.media.midi.MidiReceiver() {
            @Override
            public void onSend(byte[] msg, int offset, int count, long timestamp) {
                bytes.add(java.util.Arrays.copyOfRange(msg, offset, offset + count));
                times.add(timestamp);
            }
        }), null);
        controller.sendNoteOn(2, 60, 100);
        long before = System.nanoTime();
        controller.send(new byte[]{(byte)0x80, 62, 0}, 3, 5);
        // Status byte 0x90 for note on with channel 2 in the low nibble gives 0x92, followed by
        // note 60 and velocity 100.
        assertArrayEquals(new byte[]{(byte)0x92, 60, 100}, bytes.get(0));
        assertArrayEquals(new byte[]{(byte)0x80, 62, 0}, bytes.get(1));
        // The timestamp is the send time plus 5 ms in nanoseconds, so it must fall between before
        // + 5,000,000 and the current time + 5,000,000.
        assertTrue(times.get(1) >= before + 5_000_000L && times.get(1) <= System.nanoTime() + 5_000_000L);

        heard.clear();
        // Closes only the controller's listening side: the next note still reaches the probe
        // (three messages), but nothing reaches heard.
        controller.closeOutput();
        controller.sendNoteOn(0, 62, 1);
        assertEquals(3, bytes.size());
        // the output's device is closed with its port; the probe's own device stays open
        assertEquals(2, service.openDeviceCount());
        controller.closeInput();
        // With the input closed as well, only the probe's device is left open.
        assertEquals(1, service.openDeviceCount());
        controller.release();
        service.plugIn("Later");
        // After release, neither the closed ports nor the device callback report anything, not
        // even the newly plugged device.
        assertEquals(List.of(), heard);
    }

    @Test
    public void reportsFailedOpens() throws Exception {
        MidiDeviceInfo info = service.plugIn("Loopback");
        MidiDeviceDescription device = controller.getMidiDeviceDescriptions(false)[0];
        // The device has only port 0, so port 1 fails as a port. After the unplug, opening port 0
        // fails as a device.
        controller.openInput(device, 1);
        controller.openOutput(device, 1);
        service.unplug(info);
        controller.openInput(device, 0);
        controller.openOutput(device, 0);
        assertEquals(List.of("added Loopback", "in port failed", "out port failed", "removed Loopback", "in device failed", "out device failed"), heard);
    }

    @Test
    public void bluetoothPeripheralsAreFoundOnceAndOpenedByAddress() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice piano = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // advertises the BLE MIDI service 03B80E5A-EDE8-4B33-A751-6CE34EC4C700, little end first
        byte[] midi = {17, 0x07, 0x00, (byte)0xC7, (byte)0xC4, 0x4E, (byte)0xE3, 0x6C, 0x51, (byte)0xA7, 0x33, 0x4B, (byte)0xE8, (byte)0xED, 0x5A, 0x0E, (byte)0xB8, 0x03};
        byte[] none = {2, 0x01, 0x06};
        // Both results are queued before the scan starts, and piano is delivered again through the
        // callback below; only one report reaches the proxy, and other never does.
        scanner.addScanResult(new ScanResult(piano, ScanRecord.parseFromBytes(midi), -40, 0));
        scanner.addScanResult(new ScanResult(other, ScanRecord.parseFromBytes(none), -40, 0));
        // init succeeds only because the adapter was enabled above.
        assertTrue(MidiController.BluetoothMIDI.init(context, proxy));
        MidiController.BluetoothMIDI.startScan();
        scanner.getScanCallbacks().iterator().next().onScanResult(1, new ScanResult(piano, ScanRecord.parseFromBytes(midi), -40, 0));
        MidiController.BluetoothMIDI.stopScan();
        // The name reported for a device without one is its address.
        assertEquals(List.of("found 00:11:22:33:44:55"), heard);
        // stopScan unregisters the scan callback.
        assertTrue(scanner.getScanCallbacks().isEmpty());

        heard.clear();
        // Opens by the scanned address. The device callback's "added" comes before the success
        // callback, and the device is named by its address.
        MidiController.BluetoothMIDI.openDevice(context, "00:11:22:33:44:55", success -> heard.add("opened " + success));
        assertTrue(MidiController.BluetoothMIDI.isMidiDeviceOpened());
        assertEquals(List.of("added 00:11:22:33:44:55", "opened true"), heard);
        MidiDeviceDescription device = controller.getMidiDeviceDescriptions(true)[0];
        assertEquals(MidiDeviceInfo.TYPE_BLUETOOTH, device.type);
        assertEquals(piano, device.getBluetoothDevice());
        controller.openInput(device, 0);
        controller.openOutput(device, 0);
        heard.clear();
        controller.sendNoteOn(0, 64, 90);
        assertEquals(List.of("on 64 90"), heard);

        // Forgets the scanned device, so a later open of the same address finds nothing and
        // reports false.
        MidiController.BluetoothMIDI.removeOpenedDeviceScannedInfo();
        assertFalse(MidiController.BluetoothMIDI.isMidiDeviceOpened());
        MidiController.BluetoothMIDI.openDevice(context, "00:11:22:33:44:55", success -> heard.add("opened " + success));
        assertEquals("opened false", heard.get(heard.size() - 1));
    }

    @Test
    public void closingAPortLeavesTheBluetoothDeviceOpenUntilRelease() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        assertTrue(MidiController.BluetoothMIDI.init(context, proxy));
        MidiController.BluetoothMIDI.startScan();
        // A result with no scan record, delivered straight to the callback, is enough for the
        // address to be opened below.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -40, 0));
        MidiController.BluetoothMIDI.openDevice(context, "00:11:22:33:44:55", success -> heard.add("opened " + success));
        MidiDeviceDescription device = controller.getMidiDeviceDescriptions(true)[0];
        controller.openInput(device, 0);
        controller.openOutput(device, 0);
        controller.closeInput();
        // With the input closed and the output still open, one device stays open until release
        // closes it.
        assertEquals(1, service.openDeviceCount());
        controller.release();
        assertEquals(0, service.openDeviceCount());
    }
}
