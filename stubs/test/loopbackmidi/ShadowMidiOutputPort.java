package loopbackmidi;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the loopback MIDI stand-in: the output port connects its receivers to its loopback
 * device, where the real port reads a file descriptor on a thread of its own.
 */
@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {
    private LoopbackMidiService.Device device;
    private final List<MidiReceiver> receivers = new ArrayList<>();

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        device = (LoopbackMidiService.Device)server;
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        receivers.add(receiver);
        device.connect(receiver);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        receivers.remove(receiver);
        device.disconnect(receiver);
    }

    @Implementation
    protected void close() {
        for(MidiReceiver receiver : receivers) device.disconnect(receiver);
        receivers.clear();
    }

    @Implementation
    protected void finalize() {
    }
}
