package loopbackmidi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the system's MIDI service and for the MIDI devices it serves, which are hardware.
 * Each device is a virtual loopback ('MIDI thru'): one input port and one output port, and the bytes
 * sent to its input port come out of its output port to the receivers connected there. The real
 * MidiManager and MidiDevice run on it; ShadowMidiInputPort and ShadowMidiOutputPort carry the
 * bytes in place of the ports' file descriptors.
 */
public class LoopbackMidiService extends IMidiManager.Default {
    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<IBinder> openDevices = ConcurrentHashMap.newKeySet();
    private int nextId = 1;

    /** Makes a new service the one that getSystemService(MIDI_SERVICE) is built on. */
    public static LoopbackMidiService install() {
        LoopbackMidiService service = new LoopbackMidiService();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
        return service;
    }

    /** Attaches a USB loopback device and tells the registered listeners. */
    public MidiDeviceInfo plugIn(String name) throws RemoteException {
        return publish(MidiDeviceInfo.TYPE_USB, name, null).info;
    }

    /** Detaches the device and tells the registered listeners. */
    public void unplug(MidiDeviceInfo info) throws RemoteException {
        for(Device device : devices) {
            if(device.info.getId() == info.getId()) {
                devices.remove(device);
                for(IMidiDeviceListener listener : listeners) listener.onDeviceRemoved(info);
            }
        }
    }

    private Device publish(int type, String name, BluetoothDevice bluetoothDevice) throws RemoteException {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        if(bluetoothDevice != null) properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, bluetoothDevice);
        // For any other protocol the platform drops onDeviceAdded on byte-stream callbacks.
        Device device = new Device(new MidiDeviceInfo(type, nextId++, 1, 1, new String[]{"in"}, new String[]{"out"},
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN));
        devices.add(device);
        for(IMidiDeviceListener listener : listeners) listener.onDeviceAdded(device.info);
        return device;
    }

    /** How many device opens have not been closed yet. */
    public int openDeviceCount() {
        return openDevices.size();
    }

    private IBinder opened() {
        IBinder token = new Binder();
        openDevices.add(token);
        return token;
    }

    @Override
    public MidiDeviceInfo[] getDevices() {
        MidiDeviceInfo[] infos = new MidiDeviceInfo[devices.size()];
        for(int i = 0; i < infos.length; i++) infos[i] = devices.get(i).info;
        return infos;
    }

    @Override
    public void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.remove(listener);
    }

    /** Answers with the device's server, or with none when the device is not attached. */
    @Override
    public void openDevice(IBinder clientToken, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
        for(Device device : devices) {
            if(device.info.getId() == info.getId()) {
                callback.onDeviceOpened(device, opened());
                return;
            }
        }
        callback.onDeviceOpened(null, null);
    }

    /** As the platform's Bluetooth MIDI service does, publishes the peripheral as a device, then opens it. */
    @Override
    public void openBluetoothDevice(IBinder clientToken, BluetoothDevice bluetoothDevice, IMidiDeviceOpenCallback callback) throws RemoteException {
        if(bluetoothDevice == null) {
            callback.onDeviceOpened(null, null);
            return;
        }
        String name = bluetoothDevice.getName();
        callback.onDeviceOpened(publish(MidiDeviceInfo.TYPE_BLUETOOTH, name == null ? bluetoothDevice.getAddress() : name, bluetoothDevice), opened());
    }

    @Override
    public void closeDevice(IBinder clientToken, IBinder deviceToken) {
        openDevices.remove(deviceToken);
    }

    /** One loopback device's server: port 0 in each direction, input looped to output. */
    static final class Device extends IMidiDeviceServer.Default {
        final MidiDeviceInfo info;
        private final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();

        Device(MidiDeviceInfo info) {
            this.info = info;
        }

        @Override
        public FileDescriptor openInputPort(IBinder token, int portNumber) {
            return portNumber == 0 ? new FileDescriptor() : null;
        }

        @Override
        public FileDescriptor openOutputPort(IBinder token, int portNumber) {
            return portNumber == 0 ? new FileDescriptor() : null;
        }

        @Override
        public MidiDeviceInfo getDeviceInfo() {
            return info;
        }

        void connect(MidiReceiver receiver) {
            receivers.add(receiver);
        }

        void disconnect(MidiReceiver receiver) {
            receivers.remove(receiver);
        }

        void loop(byte[] msg, int offset, int count, long timestamp) throws IOException {
            for(MidiReceiver receiver : new ArrayList<>(receivers)) receiver.send(msg, offset, count, timestamp);
        }
    }
}
