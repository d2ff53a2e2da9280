/*
 * Wraps Android's MidiManager to list MIDI devices, open one port to send to and one port to
 * receive from, and send note, pedal and raw messages. A nested static part scans for Bluetooth LE
 * devices and opens one by address. Device arrivals and removals, open results and scan results
 * reach the caller only through listener and proxy interfaces, called back asynchronously. The
 * controller keeps at most one open input and one open output, each with its device and
 * description. release tears all of this down, including the Bluetooth state, which lives in
 * static fields shared by every controller in the process.
 */
package com.renlatro.concertgrandpiano;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import androidx.core.location.LocationManagerCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class MidiController {

    /**
     * The callback now registered with midiManager, kept so setDeviceCallback can unregister it
     * before installing a replacement or on release.
     */
    private MidiManager.DeviceCallback deviceCallback;
    private MidiManager midiManager;
    private DeviceCallbackListener deviceCallbackListener;
    private ConnectionListener inputConnectionListener;
    private ConnectionListener outputConnectionListener;
    /**
     * Receives the data arriving on outputPort once openOutput connects it; built once in the
     * constructor from the handler proxy.
     */
    private OutPortListener outPortListener;
    /**
     * Port this app writes to; every send method writes here, so a port must be opened with
     * openInput before any send.
     */
    private MidiInputPort inputPort = null;
    private MidiOutputPort outputPort = null;
    /**
     * Stay null when the port belongs to a Bluetooth device, so closeInput and closeOutput then
     * close only the port.
     */
    private MidiDevice inputDevice = null;
    private MidiDevice outputDevice = null;
    /**
     * Description of the device whose port is open, set on success and cleared by the matching
     * close.
     */
    private MidiDeviceDescription connectedInputDeviceDescription = null;
    private MidiDeviceDescription connectedOutputDeviceDescription = null;

    /**
     * Scratch space for three-byte messages. Every sendNoteOn, sendNoteOff and sendSustainPedal
     * overwrites it, and send(int) resends whatever it last holds.
     */
    private byte[] midiSendMsgBuffer = new byte[3];

    /**
     * Looks up the MIDI service and installs a device callback at once, so add and remove events
     * start reaching deviceCallbackListener during construction. Each event is wrapped as a
     * MidiDeviceDescription, and status changes are ignored.
     */
    public MidiController(Context context, DeviceCallbackListener deviceCallbackListener, ConnectionListener inputConnectionListener, ConnectionListener outputConnectionListener, OutPortHandlerProxy outPortHandlerProxy){

        midiManager = (MidiManager)context.getSystemService(Context.MIDI_SERVICE);
        this.deviceCallbackListener = deviceCallbackListener;
        this.inputConnectionListener = inputConnectionListener;
        this.outputConnectionListener = outputConnectionListener;
        outPortListener = new OutPortListener(outPortHandlerProxy);

        setDeviceCallback(new MidiManager.DeviceCallback() {
            @Override
            public void onDeviceAdded(MidiDeviceInfo midiDeviceInfo) {
                deviceCallbackListener.onDeviceAdded(new MidiDeviceDescription(midiDeviceInfo));
            }

            @Override
            public void onDeviceRemoved(MidiDeviceInfo midiDeviceInfo) {
                deviceCallbackListener.onDeviceRemoved(new MidiDeviceDescription(midiDeviceInfo));
            }

            @Override
            public void onDeviceStatusChanged(MidiDeviceStatus status) {

            }
        }, null);

    }

    /**
     * False both when the device has no Bluetooth adapter and when the adapter is switched off.
     */
    public static boolean isBluetoothEnabled(Context context){
        BluetoothAdapter adapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if(adapter == null){
            return false;
        }

        return adapter.isEnabled();
    }

    /**
     * From API level 28 the platform method answers directly; older versions go through the
     * androidx compat helper.
     */
    public static boolean isLocationEnabled(Context context){
        boolean locationStatus;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            locationStatus = locationManager.isLocationEnabled();

        } else {

            locationStatus = LocationManagerCompat.isLocationEnabled((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
        }

        return locationStatus;
    }

    @SuppressLint("NewApi")
    public final void setDeviceCallback(MidiManager.DeviceCallback deviceCallback, Handler handler){
        if(this.deviceCallback != null) {
            midiManager.unregisterDeviceCallback(this.deviceCallback);
        }
        this.deviceCallback = deviceCallback;

        if(deviceCallback != null) {
            midiManager.getDevices();

            midiManager.registerDeviceCallback(this.deviceCallback, handler);
        }
    }

    public final MidiManager.DeviceCallback getDeviceCallback(){
        return deviceCallback;
    }
    /**
     * Lists the devices that can serve the requested direction: true keeps devices with at least
     * one output port, false those with at least one input port. For example, a device with 0
     * input ports and 2 output ports is listed for true but not for false. Returns null, never an
     * empty array, when nothing matches, so callers must check for null.
     */
    public final MidiDeviceDescription[] getMidiDeviceDescriptions(boolean outPort){
        ArrayList<MidiDeviceDescription> midiDeviceDescriptions = new ArrayList<>();
        for(MidiDeviceInfo midiDeviceInfo : midiManager.getDevices()){

                if(outPort){
                    if(midiDeviceInfo.getOutputPortCount() > 0){
                        midiDeviceDescriptions.add(new MidiDeviceDescription(midiDeviceInfo));
                    }
                }
                else {
                    if(midiDeviceInfo.getInputPortCount() > 0){
                        midiDeviceDescriptions.add(new MidiDeviceDescription(midiDeviceInfo));
                    }
                }


        }

        int lenArray = midiDeviceDescriptions.size();
        if(lenArray > 0){
            MidiDeviceDescription[] midiDeviceDescriptionArray = new MidiDeviceDescription[lenArray];
            for(int i = 0; i < lenArray; i++){
                midiDeviceDescriptionArray[i] = midiDeviceDescriptions.get(i);
            }
            return midiDeviceDescriptionArray;
        }

        return null;
    }
    /**
     * Opening is asynchronous: the result arrives in the listener and is reported through
     * inputConnectionListener as device failure, port failure or success. inputPort is overwritten
     * even when the port fails to open, while the description and the device are stored only on
     * success.
     */
    public final void openInput(MidiDeviceDescription midiDeviceDescription, int portNumber){
        midiDeviceDescription.openPort(midiManager, new MidiManager.OnDeviceOpenedListener() {
            @SuppressLint("NewApi")
            @Override
            public void onDeviceOpened(MidiDevice midiDevice) {
                if(midiDevice == null){
                    inputConnectionListener.onDeviceOpenFailed();
                }
                else{
                    inputPort = midiDevice.openInputPort(portNumber);
                    if(inputPort == null){
                        inputConnectionListener.onPortOpenFailed();
                    }
                    else{
                        connectedInputDeviceDescription = midiDeviceDescription;
                        // A Bluetooth device is BluetoothMIDI's own and is closed by its release.
                        if(midiDeviceDescription.type != MidiDeviceInfo.TYPE_BLUETOOTH) inputDevice = midiDevice;
                        inputConnectionListener.onPortOpenSucceeded();
                    }
                }
            }
        });
    }

    /**
     * Same asynchronous flow as openInput for the receiving side, reported through
     * outputConnectionListener; on success the port is also connected to outPortListener.
     */
    public final void openOutput(MidiDeviceDescription midiDeviceDescription, int portNumber){
        midiDeviceDescription.openPort(midiManager, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice midiDevice) {
                if(midiDevice == null){
                    outputConnectionListener.onDeviceOpenFailed();
                }
                else{
                    outputPort = midiDevice.openOutputPort(portNumber);
                    if(outputPort == null){
                        outputConnectionListener.onPortOpenFailed();
                    }
                    else{
                        connectedOutputDeviceDescription = midiDeviceDescription;
                        if(midiDeviceDescription.type != MidiDeviceInfo.TYPE_BLUETOOTH) outputDevice = midiDevice;
                        // Attached before success is reported, so the listener is in place by the
                        // time the caller learns the port is open.
                        outputPort.onConnect(outPortListener);
                        outputConnectionListener.onPortOpenSucceeded();
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no port is open. The port's device is closed with it, unless it is
     * BluetoothMIDI's. The finally clears the state even if close throws, so a fresh openInput can
     * always follow.
     */
    public final void closeInput(){
        if(inputPort == null)
            return;

        try{
            inputPort.close();
            if(inputDevice != null) inputDevice.close();
        }
        catch(IOException ioException) {

        }finally{
            inputPort = null;
            inputDevice = null;
            connectedInputDeviceDescription = null;
        }
    }

    /**
     * Same contract as closeInput, for outputPort and outputDevice: a close failure is swallowed
     * and the finally still clears all three fields.
     */
    public final void closeOutput(){
        if(outputPort == null)
            return;

        try{
            outputPort.close();
            if(outputDevice != null) outputDevice.close();
        }
        catch(IOException ioException) {

        }finally{
            outputPort = null;
            outputDevice = null;
            connectedOutputDeviceDescription = null;
        }
    }

    /**
     * Sends the first len bytes of the shared three-byte buffer, so len must be between 0 and 3; a
     * failed send is dropped without notice.
     */
    public final void send(int len){

        try {
            inputPort.send(midiSendMsgBuffer, 0, len);
        } catch (IOException e) {
        }

    }

    /**
     * Schedules the message relative to now by turning the delay in milliseconds into an absolute
     * System.nanoTime value. For example, a 5 ms request at nanoTime 1,000,000,000 becomes
     * 1,005,000,000. A failed send is dropped without notice.
     */
    public final void send(byte[] msg, int len, long requestTime_milli){

        long nanoTimeStamp = System.nanoTime();
        long requestTime_nano = nanoTimeStamp + (requestTime_milli * 1000000l);

        try {
            inputPort.send(msg, 0, len, requestTime_nano);
        } catch (IOException e) {
        }

    }

    /**
     * Builds a Note On message: status 144 (0x90) plus channelOffset selects the channel, so
     * offset 0 gives 144 and offset 9 gives 153. Pitch and velocity are cast to bytes unchanged,
     * so callers must keep them within 0 to 127.
     */
    public final void sendNoteOn(int channelOffset, int midiPitch, int midiVelocity){
        midiSendMsgBuffer[0] = (byte)(channelOffset + 144);
        midiSendMsgBuffer[1] = (byte)midiPitch;
        midiSendMsgBuffer[2] = (byte)midiVelocity;

        try {
            inputPort.send(midiSendMsgBuffer, 0, 3);
        } catch (IOException e) {
        }
    }

    /**
     * Sends Note On with velocity 0, which MIDI treats as a note off.
     */
    public final void sendNoteOff(int channelOffset, int midiPitch){
        midiSendMsgBuffer[0] = (byte)(channelOffset + 144);
        midiSendMsgBuffer[1] = (byte)midiPitch;
        midiSendMsgBuffer[2] = 0;

        try {
            inputPort.send(midiSendMsgBuffer, 0, 3);
        } catch (IOException e) {
        }
    }

    /**
     * Control change, status 176 (0xB0) plus channelOffset, for controller 64, the sustain pedal,
     * with value 127 for pressed and 0 for released.
     */
    public final void sendSustainPedal(int channelOffset, boolean onoff){
        midiSendMsgBuffer[0] = (byte)(channelOffset + 176);
        midiSendMsgBuffer[1] = 64;
        midiSendMsgBuffer[2] = (byte)(onoff?127:0);

        try {
            inputPort.send(midiSendMsgBuffer, 0, 3);
        } catch (IOException e) {
        }

    }

    /**
     * The device callback is removed first so no more device events arrive, then both ports close
     * while midiManager is still set, and only then are references dropped. Every field that
     * opening or sending needs is cleared, so the object cannot be reopened. The static
     * BluetoothMIDI state is released too if it was initialized, which affects the whole process.
     */
    public final void release(){
        setDeviceCallback(null, null);
        closeInput();
        closeOutput();
        deviceCallbackListener = null;
        outPortListener = null;
        inputConnectionListener = null;
        outputConnectionListener = null;
        midiManager = null;
        midiSendMsgBuffer = null;
        if(BluetoothMIDI.isReady()){
            BluetoothMIDI.release();
        }
    }

    /**
     * Bluetooth LE discovery and opening for the whole process. init prepares the scanner,
     * startScan and stopScan bracket a scan whose new devices go to the proxy, and openDevice
     * opens one device by an address found in that scan. Most reads and writes of the static
     * fields happen under interfaceKey, and each path unlocks by hand rather than in a finally.
     */
    public static class BluetoothMIDI{

        /**
         * Gate for scan callbacks: results that arrive while it is false are dropped, so a stopped
         * or released scan reports nothing more.
         */
        private static boolean _isScanning;
        private static BluetoothLeScanner _bluetoothLeScanner;
        private static List<ScanFilter> _scanFilters;
        private static ScanSettings _scanSettings;
        /**
         * The device from the last successful openDevice and the address it was opened by; both
         * are cleared together when that address is removed or on release.
         */
        private static MidiDevice _openedMidiDevice;
        private static String _openedDeviceAddress;

        public interface IScanCallbackProxy{

            void onScanResult(String deviceName, String address);

            void onBatchScanResults(String[] deviceNames, String[] addresses);

            void onScanFailed(int errorCode);
        }

        /**
         * Receives scan output; set by init and cleared by release.
         */
        private static IScanCallbackProxy _scanCallbackProxy;

        /**
         * Maps address to device for every device reported since the last release. openDevice
         * looks devices up here, and it also filters repeats so each device reaches the proxy
         * once.
         */
        private final static HashMap<String, BluetoothDevice> deviceMap = new HashMap<>();

        /**
         * Fair lock, so waiting threads acquire it in the order they asked, guarding the static
         * state.
         */
        private final static ReentrantLock interfaceKey = new ReentrantLock(true);

        /**
         * One shared instance, so stopScan hands the scanner the same object that startScan
         * registered.
         */
        private final static ScanCallback scanCallback = new ScanCallback() {
            @Override
            public final void onScanResult(int callbackType, ScanResult result) {

                interfaceKey.lock();
                if(!_isScanning){
                    interfaceKey.unlock();
                    return;
                }

                BluetoothDevice device = result.getDevice();
                // Repeat sightings are dropped; containsValue compares BluetoothDevice objects,
                // which Android treats as equal when their addresses match.
                if(deviceMap.containsValue(device)){
                    interfaceKey.unlock();
                    return;
                }
                String address = device.getAddress();
                deviceMap.put(address, device);
                String deviceName = device.getName();
                IScanCallbackProxy scanCallbackProxy = _scanCallbackProxy;
                interfaceKey.unlock();

                // Called after unlocking, so the lock is not held while proxy code runs; the proxy
                // was read under it, since release may null the field. A device without a name is
                // shown by its address.
                scanCallbackProxy.onScanResult(deviceName == null?address:deviceName, address);
            }

            @Override
            public final void onBatchScanResults(List<ScanResult> results) {

                interfaceKey.lock();
                if(!_isScanning){
                    interfaceKey.unlock();
                    return;
                }

                int resultsLength = results.size();

                ArrayList<String> deviceNamesForProxy = new ArrayList<>();
                ArrayList<String> addressesForProxy = new ArrayList<>();

                for(int i = 0; i < resultsLength; i++){
                    BluetoothDevice device = results.get(i).getDevice();
                    if(deviceMap.containsValue(device)){
                        continue;
                    }
                    String address = device.getAddress();
                    String deviceName = device.getName();
                    deviceMap.put(address, device);

                    deviceNamesForProxy.add(deviceName==null?address:deviceName);
                    addressesForProxy.add(address);
                }

                boolean callProxy = (deviceNamesForProxy.size() > 0);
                IScanCallbackProxy scanCallbackProxy = _scanCallbackProxy;
                interfaceKey.unlock();

                if(callProxy)
                scanCallbackProxy.onBatchScanResults(deviceNamesForProxy.toArray(new String[0]), addressesForProxy.toArray(new String[0]));
            }

            @Override
            public final void onScanFailed(int errorCode) {
                // Forwarded directly, without the lock or the _isScanning check.
                _scanCallbackProxy.onScanFailed(errorCode);
            }
        };

        /**
         * Prepares scanning and returns whether it could: false when there is no adapter or no LE
         * scanner, which Android also reports while Bluetooth is off. The scanner field is set
         * before its null check, so a failed init leaves isReady false. The filter keeps only
         * devices advertising the one service UUID below, and the settings ask for low latency
         * with every matching advertisement reported.
         */
        public static boolean init(Context context, IScanCallbackProxy scanCallbackProxy){

            interfaceKey.lock();

            BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if(bluetoothAdapter == null){
                interfaceKey.unlock();
                return false;
            }
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            _bluetoothLeScanner = bluetoothLeScanner;
            if(bluetoothLeScanner == null){
                interfaceKey.unlock();
                return false;
            }

            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")))
                    .build();

            _scanFilters = new ArrayList<>();
            _scanFilters.add(scanFilter);
            _scanSettings =  new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .build();
            _scanCallbackProxy = scanCallbackProxy;

            interfaceKey.unlock();

            return true;
        }

        /**
         * True between a successful init and release; MidiController.release checks it before
         * releasing this state.
         */
        public static boolean isReady(){
            interfaceKey.lock();
            boolean res = _bluetoothLeScanner != null;
            interfaceKey.unlock();
            return res;
        }

        public interface IOpenDeviceListener{
            void onResult(boolean success);
        }

        @SuppressLint("MissingPermission")
        public static void openDevice(Context context, String address, IOpenDeviceListener openDeviceListener){
            interfaceKey.lock();

            MidiManager midiManager = (MidiManager)context.getSystemService(Context.MIDI_SERVICE);
            midiManager.openBluetoothDevice(deviceMap.get(address), new MidiManager.OnDeviceOpenedListener() {
                @Override
                public void onDeviceOpened(MidiDevice midiDevice) {
                    boolean success = false;
                    interfaceKey.lock();
                    if(midiDevice != null){
                        _openedMidiDevice = midiDevice;
                        _openedDeviceAddress = address;
                        success = true;
                    }
                    interfaceKey.unlock();

                    // Called after unlocking, so the listener runs without the lock held.
                    openDeviceListener.onResult(success);
                }
            }, null);

            interfaceKey.unlock();
        }

        public static MidiDevice getOpenedMidiDevice(){
            interfaceKey.lock();
            MidiDevice res = _openedMidiDevice;
            interfaceKey.unlock();
            return res;
        }

        public static boolean isMidiDeviceOpened(){
            interfaceKey.lock();
            boolean res = _openedMidiDevice!=null;
            interfaceKey.unlock();

            return res;
        }

        /**
         * Forgets the currently opened device: removes it from deviceMap and clears the opened
         * fields without closing it. When nothing is open the address is null and nothing changes.
         */
        public static void removeOpenedDeviceScannedInfo(){
            removeDeviceScannedInfo(_openedDeviceAddress);
        }

        /**
         * Removing an address lets the next scan result for that device be reported again. If it
         * is the opened device, the opened fields are cleared too; the device itself is not closed
         * here.
         */
        public static void removeDeviceScannedInfo(String address){
            interfaceKey.lock();
            deviceMap.remove(address);

            if(_openedDeviceAddress != null && _openedDeviceAddress.equals(address)){
                _openedMidiDevice = null;
                _openedDeviceAddress = null;
            }

            interfaceKey.unlock();
        }

        /**
         * Closes the opened device. Afterwards isReady is false, and init must run again before
         * startScan.
         */
        public static void release(){
            interfaceKey.lock();
            if(_openedMidiDevice != null){
                try{
                    _openedMidiDevice.close();
                }
                catch(IOException ioException) {

                }
            }
            // With _isScanning false, any scan callback still arriving returns early; the emptied
            // map means the next scan reports every device afresh.
            deviceMap.clear();
            _isScanning = false;
            _scanCallbackProxy = null;
            _bluetoothLeScanner = null;
            _scanFilters = null;
            _scanSettings = null;
            _openedMidiDevice = null;
            _openedDeviceAddress = null;
            interfaceKey.unlock();
        }

        @SuppressLint("MissingPermission")
        public static void startScan(){
            interfaceKey.lock();
            _isScanning = true;
            _bluetoothLeScanner.startScan(_scanFilters, _scanSettings, scanCallback);
            interfaceKey.unlock();
        }
        @SuppressLint("MissingPermission")
        public static void stopScan(){
            interfaceKey.lock();
            _isScanning = false;
            if(_bluetoothLeScanner == null){
                interfaceKey.unlock();
                return;
            }
            _bluetoothLeScanner.stopScan(scanCallback);
            interfaceKey.unlock();
        }
        /**
         * Reports the flag kept by startScan, stopScan and release, not a state read from the
         * scanner.
         */
        public static boolean isScannerEnabled(){
            interfaceKey.lock();
            boolean res = _isScanning;
            interfaceKey.unlock();
            return res;
        }
    }

}
