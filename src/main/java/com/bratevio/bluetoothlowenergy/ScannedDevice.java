package com.bratevio.bluetoothlowenergy;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratevio.bluetoothlowenergy.tasks.BluetoothTask;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothTaskConnectToDevice;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothTaskWithExtra;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class represents an BluetoothDevice found in a Bluetooth Low Energy scan with a connection.
 * Also includes method to connect to it
 *
 * {@link android.bluetooth.BluetoothDevice}
 */
public class ScannedDevice implements Parcelable {

    /**
     * Listener for changes of the connection state of the device
     */
    public static interface OnDeviceConnectionStateChanged{
        /**
         * Receives the state already stored in connectionState at the moment of the call.
         */
        void onConnectionStatusChange(BLEConnectionState connectionState);
    }

    public enum CONNECTION_INTERVAL{HIGH,MEDIUM,LOW}

    /**
     * Unit for every tryAcquire wait in this class: 30000 is 30 s and 1500 is 1.5 s.
     */
    public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    public final BluetoothDevice bluetoothDevice;

    public int rssi;
    public byte[] advertising;
    public BLEGattCallback gattCallback;
    public OnConnectedListener connectedListener;

    public OnGattDisconnectedListener gattDisconnectedListener;
    public OnMTUChangedListener mtuChangedListener;
    /**
     * The outer key is the service UUID and the inner key is the characteristic UUID, giving at
     * most one listener per pair. Every access synchronizes on the map itself.
     */
    public final HashMap<UUID, HashMap<UUID, OnCharacteristicChangedListener>> characteristicListeners = new HashMap<>();
    /**
     * Dispatched after characteristicListeners for the same change, under its own lock.
     */
    public final HashMap<UUID, HashMap<UUID, OnCharacteristicChangedListener>> internalCharacteristicListeners = new HashMap<>();
    public Date detectionDate;
    public OnDeviceConnectionStateChanged connectionStateListener;

    /**
     * Convert a percentage to a RSSI on the -39 to -107 scale
     *
     * @return RSSI negative value
     */
    public static int percentageToRssi(int intensityPercentage) {
        // Linear map with no clamping. 0% gives -39, 100% gives -39 - 68 = -107, and 33% gives
        // floor(-61.44) = -62.
        return (int) Math.floor((-39 - (intensityPercentage * .68)));
    }

    public static int rssiToPercentage(int rssi) {
        // Inverse of percentageToRssi, also unclamped. -60 gives floor(21 / .68) = 30. Values
        // above -39 give negative percentages, and -128 gives 130.
        return (int) Math.floor((-39 - rssi) / .68);
    }

    /**
     * Defaults to keepTrying false and the HIGH connection interval.
     */
    public void connect(Context context) {
        connect(context, false);
    }

    /**
     * Only this constructor sets detectionDate.
     */
    public ScannedDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] advertising) {
        this.bluetoothDevice = bluetoothDevice;
        this.advertising = advertising;
        this.rssi = rssi;
        this.detectionDate = new Date();
    }

    /**
     * Builds the device from its MAC address through the system Bluetooth service. There is no
     * advertising data, rssi starts at -128 and detectionDate stays null until set.
     */
    public ScannedDevice(Context context, String address) {
        this.bluetoothDevice = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
        this.advertising = new byte[0];
        this.rssi = -128;
    }

    public void connect(final Context context, final boolean keepTrying, final CONNECTION_INTERVAL connectionInterval) {
        connectInternal(context, keepTrying, connectionInterval,null);
    }

    public void connect(final Context context, final boolean keepTrying) {
        connect(context,keepTrying,CONNECTION_INTERVAL.HIGH);
    }

    public void connect(final Context context, final boolean keepTrying,
                        final HashMap<UUID, List<UUID>> specificCharacteristicsToRead) {
        connectInternal(context, keepTrying, CONNECTION_INTERVAL.HIGH,specificCharacteristicsToRead);
    }

    /**
     * Every call builds a new BLEGattCallback and replaces the previous one. The state must be
     * CONNECTING before the callback exists, because setConnectionCompleteState rejects any other
     * state when onConnected arrives.
     */
    public final void connectInternal(final Context context, final boolean keepTrying,
                               final CONNECTION_INTERVAL connectionInterval,
                               final HashMap<UUID, List<UUID>> specificCharacteristicsToRead) {
        connectionState = BLEConnectionState.CONNECTING;
        notifyConnectionStateChanged();
        gattCallback = new BLEGattCallback();
        gattCallback.keepTrying = keepTrying;
        gattCallback.specificCharacteristicsToRead = specificCharacteristicsToRead;
        gattCallback.connectionInterval = connectionInterval;
        gattCallback.device = this;
        // A change goes to the public listener first and then to the internal one. A listener
        // whose parseContent returns null is not called. The two locks are taken one after the
        // other, never nested.
        gattCallback.characteristicChangedCallback = new BLEGattCallback.CharacteristicChangedCallback() {
            @Override
            public void onCharacteristicChanged(final UUID serviceUUID, final UUID characteristicUUID, final byte[] data) {
                synchronized (characteristicListeners) {
                    if (characteristicListeners.containsKey(serviceUUID)) {
                        HashMap<UUID, OnCharacteristicChangedListener> serviceMap = characteristicListeners.get(serviceUUID);
                        if (serviceMap.containsKey(characteristicUUID)) {
                            OnCharacteristicChangedListener listener = serviceMap.get(characteristicUUID);
                            Object value = listener.parseContent(data);
                            if ((value != null)) {
                                listener.characteristicChangedTo(value);
                            }
                        }
                    }
                }

                synchronized (internalCharacteristicListeners) {
                    if (internalCharacteristicListeners.containsKey(serviceUUID)) {
                        HashMap<UUID, OnCharacteristicChangedListener> serviceMap = internalCharacteristicListeners.get(serviceUUID);
                        if (serviceMap.containsKey(characteristicUUID)) {
                            OnCharacteristicChangedListener listener = serviceMap.get(characteristicUUID);
                            Object value = listener.parseContent(data);
                            if ((value != null)) {
                                listener.characteristicChangedTo(value);
                            }
                        }
                    }
                }
            }
        };
        // The user listener runs before the state becomes CONNECTED. If the state has meanwhile
        // left CONNECTING, for example through disconnect(), the IllegalStateException is caught
        // here: the state stays as it is and no change is announced.
        gattCallback.onConnectedListener = new BLEGattCallback.OnConnectedListener() {
            @Override
            public void onConnected(BluetoothGatt gatt) {
                if ((connectedListener != null)) {
                    connectedListener.onConnected(gatt);
                }
                try {
                    setConnectionCompleteState();
                    notifyConnectionStateChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        gattCallback.writeCallback = new BLEGattCallback.WriteCallback() {
        };
        gattCallback.descriptorCallback = new BLEGattCallback.DescriptorCallback() {
        };

        // the GATT connection is opened from a fresh device instance sharing this callback
        final ScannedDevice device = new ScannedDevice(context, getBluetoothDevice().getAddress());
        device.gattCallback = gattCallback;
        device.setRssi(this.getRssi());
        device.advertising = this.advertising;

        // The TRANSPORT_LE overload only exists from API 23, so older versions, or
        // forceLeTransport off, use the overload without a transport. autoConnect false asks for a
        // direct connection attempt. The handle is kept at once, so disconnect() can cancel the
        // attempt while it is still pending.
        if (BLEManager.forceLeTransport && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            gattCallback.gatt = device.getBluetoothDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gattCallback.gatt = device.getBluetoothDevice().connectGatt(context, false, gattCallback);
        }
    }

    /**
     * Compares MAC addresses, so separate instances of the same device match.
     */
    public boolean isSameDevice(BluetoothDevice bluetoothDevice) {
        return this.bluetoothDevice.getAddress().equals(bluetoothDevice.getAddress());
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Reads in the same order writeToParcel writes: device, rssi, advertising. Listeners,
     * callback, detectionDate and connection state are not carried, so a restored instance starts
     * DISCONNECTED with a null detectionDate.
     */
    public ScannedDevice(Parcel in) {
        bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();
        advertising = in.createByteArray();
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public static final Creator<ScannedDevice> CREATOR = new Creator<ScannedDevice>() {
        @Override
        public ScannedDevice createFromParcel(Parcel in) {
            return new ScannedDevice(in);
        }

        @Override
        public ScannedDevice[] newArray(int size) {
            return new ScannedDevice[size];
        }
    };

    /**
     * CONNECTING and READING_VALUES both count as not connected.
     */
    public boolean isConnected() {
        return connectionState == BLEConnectionState.CONNECTED;
    }

    public byte[] getAdvertising() {
        return advertising;
    }

    /**
     * CONNECTING to CONNECTED is the only transition allowed here. Any other current state throws.
     */
    public void setConnectionCompleteState() {
        if (connectionState != BLEConnectionState.CONNECTING) {
            throw new IllegalStateException("Ths device is not awaiting connection completion Current STATE:" + connectionState);
        }
        connectionState = BLEConnectionState.CONNECTED;
    }

    public void notifyConnectionStateChanged() {
        if (connectionStateListener != null) {
            connectionStateListener.onConnectionStatusChange(connectionState);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bluetoothDevice, flags);
        dest.writeInt(rssi);
        dest.writeByteArray(advertising);
    }

    public void setOnConnectionListener(OnConnectedListener connectionListener) {
        this.connectedListener = connectionListener;
    }

    public void setOnGattDisconnectedListener(OnGattDisconnectedListener disconnectedListener) {
        this.gattDisconnectedListener = disconnectedListener;
    }

    public void setOnMTUChangedListener(OnMTUChangedListener mtuChangedListener) {
        this.mtuChangedListener = mtuChangedListener;
    }

    public Date getDetectionDate() {
        return detectionDate;
    }

    public void setDetectionDate(Date detectionDate) {
        this.detectionDate = detectionDate;
    }

    /**
     * Executes the given {@link BluetoothTask} on this ScannedDevice with the given listeners.
     */
    public void executeTask(BluetoothTask bluetoothTask, BluetoothTask.OnCompletion onCompletion, BluetoothTask.OnProgressChanged onProgressChanged) {
        // Listeners are attached before execute so that an early completion or progress report is
        // not missed.
        bluetoothTask.setOnCompletionListener(onCompletion);
        bluetoothTask.setOnProgressChangedListener(onProgressChanged);
        bluetoothTask.execute(this);
    }

    /**
     * Executes the given {@link BluetoothTaskWithExtra} on this ScannedDevice with the given listeners.
     */
    public void executeTask(BluetoothTaskWithExtra bluetoothTask, BluetoothTaskWithExtra.OnCompletion onCompletion, BluetoothTask.OnProgressChanged onProgressChanged) {
        bluetoothTask.setOnCompletionListener(onCompletion);
        bluetoothTask.setOnProgressChangedListener(onProgressChanged);
        bluetoothTask.execute(this);
    }

    /**
     * Executes the connection task on this ScannedDevice and returns it.
     */
    public BluetoothTaskConnectToDevice launchConnection(BluetoothTaskConnectToDevice connectToDevice) {
        connectToDevice.execute(this);
        return connectToDevice;
    }

    /**
     * Disconnect from the device and wait until the device is disconnected
     */
    public void disconnect() {
        // Blocks the caller for up to 30 s waiting for onDisconnected. The previous disconnect
        // listener is wrapped and still called, and the wrapper stays installed afterwards. The
        // finally block forces DISCONNECTED even after a timeout or an exception.
        try {
            final Semaphore semaphore = new Semaphore(0);
            //for obtaining value internally from the enclosing class
            final boolean[] disconnected = {false};
            final OnGattDisconnectedListener previousListener = gattDisconnectedListener;
            final ScannedDevice device = this;
            setOnGattDisconnectedListener(new OnGattDisconnectedListener() {
                @Override
                public void onDisconnected(BluetoothGatt gatt) {
                    disconnected[0] = true;
                    // Releasing before the flag is checked below is harmless, since the permit
                    // stays in the semaphore.
                    semaphore.release();
                    setConnectionState(device, BLEConnectionState.DISCONNECTED);
                    if (previousListener != null) {
                        previousListener.onDisconnected(gatt);
                    }
                }
            });
            // An already disconnected device causes neither a request nor a wait.
            if (connectionState != BLEConnectionState.DISCONNECTED) {
                if (gattCallback != null) {
                    if (gattCallback.gatt != null) {
                        gattCallback.gatt.disconnect();
                    }
                    if (!disconnected[0]) {
                        semaphore.tryAcquire(30000, timeUnit);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setConnectionState(this, BLEConnectionState.DISCONNECTED);
        }
    }

    /**
     * This method writes the bytes into the characteristic related to the service with the given timeout
     *
     * @throws CharacteristicNotFoundException
     */
    public int sendWriteCharacteristicRequestWithTimeout(UUID serviceUUID, UUID characteristicUUID, byte[] data, int timeOut) throws CharacteristicNotFoundException, CharacteristicWriteTimeoutException {
        // Requires a prior connect(), because gattCallback is null until then.
        return gattCallback.writeCharacteristicWithTimeout(serviceUUID, characteristicUUID, data, timeOut);
    }

    /**
     * This method writes the bytes into the characteristic related to the service
     *
     * @throws CharacteristicNotFoundException
     */
    public int sendWriteCharacteristicRequest(UUID serviceUUID, UUID characteristicUUID, byte[] data) throws CharacteristicNotFoundException {
        // Also requires a prior connect().
        return gattCallback.writeCharacteristic(serviceUUID, characteristicUUID, data);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param serviceUUID        service which declares the characteristic
     * @param characteristicUUID characteristic to act on.
     * @param enabled            If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enabled, BLEGattCallback.SubscribeCallback subscribeCallback, BLEGattCallback.CharacteristicReadCallback readCallback) {
        // Both callbacks are registered before the request so the response finds them.
        gattCallback.setSubscribeCallback(serviceUUID, characteristicUUID, subscribeCallback);
        gattCallback.setCharacteristicReadCallback(serviceUUID, characteristicUUID, readCallback);
        gattCallback.setCharacteristicNotification(serviceUUID, characteristicUUID, enabled);
    }

    /**
     * This method request to change the Maximum Transmission Unit on the device.
     *
     * @return true if the os is supported
     */
    public boolean sendMTURequest(int mtu) {
        // requestMtu exists from API 21. true only means the request was sent; the negotiated
        // value arrives later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            gattCallback.requestMtu(mtu);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns at once when the characteristic has no 0x2902 descriptor. Otherwise it waits up to
     * 1.5 s; a timeout is swallowed, so the caller cannot tell success from timeout and must check
     * getSubscriptionState, while an interruption is thrown on.
     */
    public void subscribeToCharacteristic(UUID serviceUUID, GeoBluetoothCharacteristic characteristic) throws InterruptedException {
        final Semaphore semaphore = new Semaphore(0);
        final BluetoothGattDescriptor descriptor = characteristic.getNotificationDescriptor();
        if (characteristic.getSubscriptionState() == BLEGattCallback.SubscriptionState.NOT_AVAILABLE || descriptor == null) {
            return;
        }
        BLEGattCallback.SubscribeCallback subscribeCallback = new BLEGattCallback.SubscribeCallback() {
            @Override
            public void onDescriptorUpdated(BluetoothGatt gatt, BLEGattCallback.SubscriptionState state) {
                // Refreshes the state from the value cached on the stored descriptor object.
                characteristic.updateNotificationDescriptor(descriptor);
                semaphore.release();
            }
        };
        // The callback is keyed by the serviceUUID argument while the request uses the
        // characteristic's own service, so callers should pass that same service UUID.
        gattCallback.setSubscribeCallback(serviceUUID, characteristic.getUUID(), subscribeCallback);
        gattCallback.setCharacteristicSubscription(characteristic.getCharacteristic().getService().getUuid(), characteristic.getUUID(), true);
        try {
            semaphore.tryAcquire(1500, timeUnit);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same flow as subscribeToCharacteristic, but sends the request through
     * setCharacteristicNotification.
     */
    public void subscribeToCharacteristicNotification(UUID serviceUUID, GeoBluetoothCharacteristic characteristic) throws InterruptedException {
        final Semaphore semaphore = new Semaphore(0);
        final BluetoothGattDescriptor descriptor = characteristic.getNotificationDescriptor();
        if (characteristic.getSubscriptionState() == BLEGattCallback.SubscriptionState.NOT_AVAILABLE || descriptor == null) {
            return;
        }
        BLEGattCallback.SubscribeCallback subscribeCallback = new BLEGattCallback.SubscribeCallback() {
            @Override
            public void onDescriptorUpdated(BluetoothGatt gatt, BLEGattCallback.SubscriptionState state) {
                characteristic.updateNotificationDescriptor(descriptor);
                semaphore.release();
            }
        };
        gattCallback.setSubscribeCallback(serviceUUID, characteristic.getUUID(), subscribeCallback);
        gattCallback.setCharacteristicNotification(characteristic.getCharacteristic().getService().getUuid(), characteristic.getUUID(), true);
        try {
            semaphore.tryAcquire(1500, timeUnit);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * This method reads the characteristic based on the serviceUuid and the characteristicUUID assigned. To read the content from the ScannedDevice use the {@link #getGattContent() getGattContent} method.
     * This is a blocking method, so it will be necessary to run this code in a different thread than the main thread.
     *
     * @throws InterruptedException
     */
    public void readCharacteristicSync(UUID serviceUUID, GeoBluetoothCharacteristic characteristic) throws InterruptedException {
        // Blocking: at most one read request is sent, and only when the characteristic is in
        // gattContent and gatt exists. The wait is up to 1.5 s, after which the read callback is
        // removed.
        final Semaphore semaphore = new Semaphore(0);
        BLEGattCallback.CharacteristicReadCallback characteristicReadCallback = new BLEGattCallback.CharacteristicReadCallback() {

        };
        gattCallback.setCharacteristicReadCallback(serviceUUID, characteristic.getUUID(), characteristicReadCallback);
        UUID characteristicUUID = characteristic.getUUID();
        if (gattCallback.gattContent.containsKey(serviceUUID)) {
            HashMap<UUID, GeoBluetoothCharacteristic> serviceCharacteristics = gattCallback.gattContent.get(serviceUUID);
            if (serviceCharacteristics != null && serviceCharacteristics.containsKey(characteristicUUID)) {
                BluetoothGattCharacteristic gattCharacteristic = serviceCharacteristics.get(characteristicUUID).getCharacteristic();
                if (gattCallback.gatt != null) {
                    gattCallback.gatt.readCharacteristic(gattCharacteristic);
                }
            }
        }

        //aqui hay algo que no esta haciendo lo que se le espera
        try {
            semaphore.tryAcquire(1500, timeUnit);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // remove the read callback registered above
        if (gattCallback.readCallbacks.containsKey(serviceUUID)) {
            HashMap<UUID, BLEGattCallback.CharacteristicReadCallback> serviceCallbacks = gattCallback.readCallbacks.get(serviceUUID);
            if (serviceCallbacks.containsKey(characteristicUUID)) {
                serviceCallbacks.remove(characteristicUUID);
            }
        }
    }

    /**
     * This method reads the value of the descriptor sync, as {@link #readCharacteristicSync(UUID, GeoBluetoothCharacteristic)}
     * is necessary to wait until the descriptor is read
     *
     * @throws InterruptedException
     */
    public void readDescriptorSync(UUID serviceUUID, GeoBluetoothCharacteristic characteristic, BluetoothGattDescriptor descriptor) throws InterruptedException {
        // The subscribe callback is keyed by the characteristic UUID. When it fires, the
        // subscription state is refreshed from the descriptor, and the caller waits up to 1.5 s
        // for that.
        final Semaphore semaphore = new Semaphore(0);
        BLEGattCallback.SubscribeCallback subscribeCallback = new BLEGattCallback.SubscribeCallback() {
            @Override
            public void onDescriptorUpdated(BluetoothGatt gatt, BLEGattCallback.SubscriptionState state) {
                characteristic.updateNotificationDescriptor(descriptor);
                semaphore.release();
            }
        };
        gattCallback.setSubscribeCallback(serviceUUID, characteristic.getCharacteristic().getUuid(), subscribeCallback);
        if (gattCallback != null) {
            gattCallback.gatt.readDescriptor(descriptor);
            try {
                semaphore.tryAcquire(1500, timeUnit);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * copies the RSSI of the given device
     */
    public void updateRSSI(ScannedDevice device) {
        // Copies only rssi; advertising and detectionDate stay unchanged.
        this.rssi = device.getRssi();
    }

    /**
     * Averages the current RSSI with a newly scanned value
     */
    public void smoothRssi(int scannedRSSI) {
        // Integer average truncated toward zero: (-60 + -71) / 2 = -65. Each call halves the
        // weight of all earlier samples.
        rssi = (rssi + scannedRSSI) / 2;
    }

    /**
     * Walks AD structures of the form [length][type][data], where length counts type plus data.
     * For 05 09 'A' 'B' 'C' 'D' the data holds 4 bytes and the name is "ABCD". A zero length ends
     * the search with "".
     */
    public String getAdvertisedName() {
        try {
            int i = 0;
            // Stops once fewer than three bytes remain, the minimum for one structure with one
            // data byte.
            while (i < advertising.length - 2) {
                //Parse length, skip to the end if zero
                byte length = advertising[i++];
                if (length == 0) {
                    return "";
                }
                //Parse AD Type
                byte type = advertising[i++];
                //Copy the data of this AD Structure and advance to the next one
                byte[] bytes = Arrays.copyOfRange(advertising, i, length + i - 1);
                i += bytes.length;
                if (type == (byte) 0x09) {//check for complete local name
                    //Convert to String
                    String name = null;
                    try {
                        // ASCII is a charset every Java runtime must support.
                        name = new String(bytes, "ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        name = new String(bytes);
                    }
                    return name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return "";
    }

    /**
     * Get the GATT content of the device by service and characteristic UUID.
     *
     * @return hashmap with the content of the gatt
     */
    public HashMap<UUID, HashMap<UUID, GeoBluetoothCharacteristic>> getGattContent() {
        // Null before the first connect(), since gattCallback is created there.
        return gattCallback.gattContent;
    }

    public int getMTU() {
        // Also needs a prior connect().
        return gattCallback.mtu;
    }

    /**
     * add a listener for connection status change
     */
    public void setOnDeviceConnectionStateChanged(OnDeviceConnectionStateChanged connectionStateListener){
        this.connectionStateListener = connectionStateListener;
    }

    /**
     * set a listener for a characteristic change, replacing the previous one if already inserted
     */
    public void setOnCharacteristicListener(UUID serviceUUID, UUID characteristicUUID, OnCharacteristicChangedListener listener) {
        // One listener per service and characteristic pair; a new listener replaces the old one.
        synchronized (characteristicListeners) {
            if (!characteristicListeners.containsKey(serviceUUID)) {
                characteristicListeners.put(serviceUUID, new HashMap<UUID, OnCharacteristicChangedListener>());
            }
            HashMap<UUID, OnCharacteristicChangedListener> serviceListeners = characteristicListeners.get(serviceUUID);
            if (serviceListeners.containsKey(characteristicUUID)) {
                serviceListeners.remove(characteristicUUID);
            }
            serviceListeners.put(characteristicUUID, listener);
        }
    }

    /**
     * set a listener for a characteristic change, replacing the previous one if already inserted,
     * used internally
     */
    public void setOnCharacteristicInternalListener(UUID serviceUUID, UUID characteristicUUID, OnCharacteristicChangedListener<byte[]> listener) {
        // Same replacement rule as setOnCharacteristicListener, on the internal map.
        synchronized (internalCharacteristicListeners) {
            if (!internalCharacteristicListeners.containsKey(serviceUUID)) {
                internalCharacteristicListeners.put(serviceUUID, new HashMap<UUID, OnCharacteristicChangedListener>());
            }
            HashMap<UUID, OnCharacteristicChangedListener> serviceListeners = internalCharacteristicListeners.get(serviceUUID);
            if (serviceListeners.containsKey(characteristicUUID)) {
                serviceListeners.remove(characteristicUUID);
            }
            serviceListeners.put(characteristicUUID, listener);
        }
    }

    @Override
    public String toString() {
        return "ScannedDevice{" +
                "rssi=" + rssi +
                ", bluetoothDevice=" + bluetoothDevice +
                '}';
    }

    /**
     * Tells the listener through notifyConnectionStateChanged when the state changes, as with the
     * DISCONNECTED set by disconnect() or by a remote disconnection. Returns the value assigned.
     */
    public static BLEConnectionState setConnectionState(ScannedDevice device, BLEConnectionState connectionState) {
        boolean changed = device.connectionState != connectionState;
        device.connectionState = connectionState;
        if (changed) {
            device.notifyConnectionStateChanged();
        }
        return connectionState;
    }
    public BLEConnectionState getConnectionState() {
        return connectionState;
    }
    /**
     * Every instance, including one restored from a Parcel, starts DISCONNECTED.
     */
    public BLEConnectionState connectionState = BLEConnectionState.DISCONNECTED;

    public static BLEGattCallback getGattCallback(ScannedDevice device) {
        return device.gattCallback;
    }

    public static OnGattDisconnectedListener getGattDisconnectedListener(ScannedDevice device) {
        return device.gattDisconnectedListener;
    }

    public static OnMTUChangedListener getMtuChangedListener(ScannedDevice device) {
        return device.mtuChangedListener;
    }

    /**
     * OnConnectionListener defines a callback to get
     * connected events notifications
     *
     * @see {@link #setOnConnectionListener(OnConnectedListener)}
     */
    public interface OnConnectedListener {
        /**
         * Called when when the BluetoothGatt Screan Device has been
         * succesfully connected
         *
         * @param gatt {@link BluetoothGatt}
         *             The reference to GATT of Peripheral Device
         */
        public void onConnected(BluetoothGatt gatt);
    }

    /**
     * OnGattDisconnectedListener defines a callback to get
     * disconnected events notifications
     *
     * @see {@link #setOnGattDisconnectedListener(OnGattDisconnectedListener disconnectedListener)}
     */
    public interface OnGattDisconnectedListener {
        /**
         * Called when when the BluetoothGatt Screan Device has been
         * disconnected
         *
         * @param gatt {@link BluetoothGatt}
         *             The reference to GATT of Peripheral Device
         */
        public void onDisconnected(BluetoothGatt gatt);
    }

    public interface OnMTUChangedListener {
        /**
         * Called when the Maximum Transmission Unit of the device has changed
         *
         * @param mtu the negotiated Maximum Transmission Unit
         */
        public void onMTUChanged(int mtu);
    }

    /**
     * This class never assigns READING_VALUES.
     */
    public enum BLEConnectionState {DISCONNECTED, READING_VALUES, CONNECTED, CONNECTING}
}
