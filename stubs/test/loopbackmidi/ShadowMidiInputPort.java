package loopbackmidi;

import android.media.midi.MidiInputPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * Part of the loopback MIDI stand-in: the input port hands the bytes sent to it to its loopback
 * device, where the real port writes them to a file descriptor on the device's side.
 */
@Implements(MidiInputPort.class)
public class ShadowMidiInputPort {
    @RealObject
    private MidiInputPort realPort;
    private boolean closed;

    @Implementation
    protected void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
        if(closed) throw new IOException("MidiInputPort is closed");
        LoopbackMidiService.Device device = ReflectionHelpers.getField(realPort, "mDeviceServer");
        device.loop(msg, offset, count, timestamp);
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
