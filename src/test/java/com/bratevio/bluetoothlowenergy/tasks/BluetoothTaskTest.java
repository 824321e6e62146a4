/*
 * Runs real BluetoothTask instances against a Robolectric GATT peer that accepts every connection
 * and serves one service with a write-only and a readable characteristic. Each test hands run() a
 * list of actions, mostly Step objects that log their name and return a fixed result, then
 * compares the completion response with the shared log, where the device's connection-state
 * listener and the actions write in the order things happen. run() also joins every thread a Step
 * ran on, so each task test checks that the worker threads end. One test checks descriptor
 * bookkeeping and hex parsing directly, without a task.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.bratevio.bluetoothlowenergy.BLEGattCallback;
import com.bratevio.bluetoothlowenergy.GeoBluetoothCharacteristic;
import com.bratevio.bluetoothlowenergy.ScannedDevice;
import com.bratevio.bluetoothlowenergy.hexUtil.HexManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * A task on a disconnected device connects (through the device's GATT callback), runs its actions
 * in order and disconnects; a failed or timed-out action ends it, and once the device drops only
 * waits and delays may still run.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTaskTest {

    /**
     * Used both to create the remote device and to address the shadow's connection and
     * disconnection notices.
     */
    private static final String ADDRESS = "AA:BB:CC:00:00:10";

    private Context context;
    private ScannedDevice device;
    private BluetoothGattService service;
    /**
     * Threads on which Step actions ran, added from those threads and joined at the end of run().
     */
    private final List<Thread> workers = Collections.synchronizedList(new ArrayList<Thread>());
    /**
     * State names and action names in arrival order; written from the state listener and from
     * worker threads, hence the synchronized list.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(ADDRESS);
        // Characteristic order matters: index 0 is write-only and is used by the notify test,
        // index 1 is readable and holds {7}.
        service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic readable = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        readable.setValue(new byte[]{7});
        service.addCharacteristic(readable);
        // The peer accepts every connection and serves one service
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
                shadowGatt.addDiscoverableService(service);
                shadowGatt.notifyConnection(ADDRESS);
            }
        });
        device = new ScannedDevice(bluetoothDevice, -50, new byte[0]);
        // Every state change is logged by name, which places CONNECTING, CONNECTED and
        // DISCONNECTED around the action names.
        device.setOnDeviceConnectionStateChanged(new ScannedDevice.OnDeviceConnectionStateChanged() {
            @Override
            public void onConnectionStatusChange(ScannedDevice.BLEConnectionState connectionState) {
                log.add(connectionState.name());
            }
        });
    }

    @Test
    public void actionsRunInOrderBetweenConnectAndDisconnect() throws Exception {
        // The delay logs nothing, and the last step's PARTIAL_RESULT still lets the task end
        // COMPLETED.
        BluetoothTask.BluetoothTaskResponse response = run(new Step("a", BluetoothAction.BluetoothActionResult.COMPLETED),
                new ActionDelay(device, 10f, 10L), new Step("b", BluetoothAction.BluetoothActionResult.PARTIAL_RESULT));

        assertEquals(BluetoothTask.BluetoothTaskResponse.COMPLETED, response);
        assertEquals("[CONNECTING, CONNECTED, a, b, DISCONNECTED]", log.toString());
        assertEquals(ScannedDevice.BLEConnectionState.DISCONNECTED, device.getConnectionState());
    }

    @Test
    public void failedActionEndsTheTaskAndDisconnects() throws Exception {
        // After FAILED the next step is skipped, so "b" never appears, yet the device is still
        // disconnected.
        BluetoothTask.BluetoothTaskResponse response = run(new Step("a", BluetoothAction.BluetoothActionResult.FAILED),
                new Step("b", BluetoothAction.BluetoothActionResult.COMPLETED));

        assertEquals(BluetoothTask.BluetoothTaskResponse.FAILED, response);
        assertEquals("[CONNECTING, CONNECTED, a, DISCONNECTED]", log.toString());
        assertEquals(ScannedDevice.BLEConnectionState.DISCONNECTED, device.getConnectionState());
    }

    @Test
    public void throwingActionOrFailedAnswerEndsTheTaskAndDisconnects() throws Exception {
        // The step logs "a" in super.bluetoothCall() and then throws; the exception counts as a
        // failure and "b" is skipped.
        BluetoothTask.BluetoothTaskResponse response = run(new Step("a", BluetoothAction.BluetoothActionResult.COMPLETED) {
            @Override
            public BluetoothActionResult bluetoothCall() throws Exception {
                super.bluetoothCall();
                throw new IllegalStateException("no answer");
            }
        }, new Step("b", BluetoothAction.BluetoothActionResult.COMPLETED));
        assertEquals(BluetoothTask.BluetoothTaskResponse.FAILED, response);
        assertEquals("[CONNECTING, CONNECTED, a, DISCONNECTED]", log.toString());

        // The device answers a write with a notification that parses as FAILED
        log.clear();
        // Index 0, the write-only characteristic, receives the write and is the one the injected
        // notification names.
        final BluetoothGattCharacteristic written = service.getCharacteristics().get(0);
        response = run(new ActionWriteCharacteristicWithNotifyResponse(device, service.getUuid(), written.getUuid()) {
            @Override
            public byte[] getValueToWrite() {
                return new byte[]{1};
            }

            @Override
            public void onWriteCompleted() {
                // Once the write completes, the answer {0} is fed straight into the device's GATT
                // callback as if the peer had notified it.
                BLEGattCallback callback = ScannedDevice.getGattCallback(device);
                callback.onCharacteristicChanged(callback.gatt, written, new byte[]{0});
            }

            @Override
            public BluetoothActionResult parseResult(byte[] content) {
                // Reached with the notified bytes; its FAILED ends the task before "b" runs.
                log.add("answer");
                return BluetoothActionResult.FAILED;
            }
        }, new Step("b", BluetoothAction.BluetoothActionResult.COMPLETED));
        assertEquals(BluetoothTask.BluetoothTaskResponse.FAILED, response);
        assertEquals("[CONNECTING, CONNECTED, answer, DISCONNECTED]", log.toString());
    }

    @Test
    public void onlyReadableCharacteristicsAreRead() throws Exception {
        // Both characteristics are requested, yet only the readable one produces a log line, and
        // the unreadable one does not make the task fail.
        HashMap<UUID, List<UUID>> both = new HashMap<>();
        both.put(service.getUuid(), new ArrayList<>(Arrays.asList(service.getCharacteristics().get(0).getUuid(),
                service.getCharacteristics().get(1).getUuid())));
        ActionReadCharacteristics read = new ActionReadCharacteristics(device, both);
        read.setOnCharacteristicReadListener(new ActionReadCharacteristics.OnCharacteristicReadListener() {
            @Override
            public void onCharacteristicRead(UUID serviceId, UUID characteristicId, byte[] value) {
                log.add("read " + Arrays.toString(value));
            }
        });

        assertEquals(BluetoothTask.BluetoothTaskResponse.COMPLETED, run(read));
        assertEquals("[CONNECTING, CONNECTED, read [7], DISCONNECTED]", log.toString());
    }

    @Test
    public void descriptorStatesAndHexPrefix() {
        GeoBluetoothCharacteristic characteristic = new GeoBluetoothCharacteristic(service.getCharacteristics().get(0));
        // A user description not read yet, then the configuration's disable, enable and disable values
        characteristic.updateNotificationDescriptor(new BluetoothGattDescriptor(GeoBluetoothCharacteristic.CHARACTERISTIC_DECLARATION_UUID, 0));
        BluetoothGattDescriptor configuration = new BluetoothGattDescriptor(GeoBluetoothCharacteristic.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, 0);
        configuration.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        characteristic.updateNotificationDescriptor(configuration);
        // After a disable value the characteristic counts as not subscribed.
        assertEquals(BLEGattCallback.SubscriptionState.NOT_SUBSCRIBED, characteristic.getSubscriptionState());
        configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        characteristic.updateNotificationDescriptor(configuration);
        // A later disable overrides the earlier enable.
        configuration.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        characteristic.updateNotificationDescriptor(configuration);
        assertEquals(BLEGattCallback.SubscriptionState.NOT_SUBSCRIBED, characteristic.getSubscriptionState());

        // The "0x" prefix is skipped: "0x3A7F" gives the two bytes 0x3A and 0x7F.
        assertArrayEquals(new byte[]{0x3A, 0x7F}, HexManager.hexStringToByteArray("0x3A7F"));
    }

    @Test
    public void actionPastItsTimeoutEndsTheTask() throws Exception {
        // The step's own 200 ms limit, against a 10 s sleep, makes the task end TIMED_OUT; run()
        // then waits at most 5 s for this worker, so the sleep must be cut short for the test to
        // pass.
        BluetoothTask.BluetoothTaskResponse response = run(new Step("slow", BluetoothAction.BluetoothActionResult.COMPLETED) {
            @Override
            public int getTimeoutInMs() {
                return 200;
            }

            @Override
            public BluetoothActionResult bluetoothCall() throws Exception {
                super.bluetoothCall();
                Thread.sleep(10000);
                return BluetoothActionResult.COMPLETED;
            }
        }, new Step("b", BluetoothAction.BluetoothActionResult.COMPLETED));

        assertEquals(BluetoothTask.BluetoothTaskResponse.TIMED_OUT, response);
        assertEquals("[CONNECTING, CONNECTED, slow, DISCONNECTED]", log.toString());
    }

    @Test
    public void afterTheDeviceDropsOnlyWaitsAndDelaysRun() throws Exception {
        // The peer drops the link during the first step; a wait for disconnect and a delay may
        // still run, but "after" must not, and the task ends DISCONNECTED with DISCONNECTED logged
        // once.
        BluetoothTask.BluetoothTaskResponse response = run(new Step("drop", BluetoothAction.BluetoothActionResult.COMPLETED) {
            @Override
            public BluetoothActionResult bluetoothCall() throws Exception {
                super.bluetoothCall();
                // The peer ends the connection
                ((ShadowBluetoothGatt) shadowOf(ScannedDevice.getGattCallback(device).gatt)).notifyDisconnection(ADDRESS);
                return BluetoothActionResult.COMPLETED;
            }
        }, new ActionWaitForDisconnect(device, 10f, 2000L), new ActionDelay(device, 10f, 10L),
                new Step("after", BluetoothAction.BluetoothActionResult.COMPLETED));

        assertEquals(BluetoothTask.BluetoothTaskResponse.DISCONNECTED, response);
        assertEquals("[CONNECTING, CONNECTED, drop, DISCONNECTED]", log.toString());
    }

    private BluetoothTask.BluetoothTaskResponse run(final BluetoothAction... actions) throws InterruptedException {
        // One-element array so the anonymous completion callback can hand the response back.
        final BluetoothTask.BluetoothTaskResponse[] response = {null};
        device.executeTask(new BluetoothTask(context) {
            @Override
            public List<BluetoothAction> getActions(ScannedDevice device) {
                // A fresh mutable list on every call, built from the varargs.
                return new ArrayList<>(Arrays.asList(actions));
            }
        }, new BluetoothTask.OnCompletion() {
            @Override
            public void onCompletion(BluetoothTask.BluetoothTaskResponse bluetoothTaskResponse) {
                response[0] = bluetoothTaskResponse;
            }
        }, null);
        // The main looper is idled every 10 ms so work posted to it runs, until a response arrives
        // or 20 s pass; on timeout null is returned and the caller's assertEquals fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (response[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The run's executor ends its threads, a timed-out action's too
        for (Thread worker : workers) {
            worker.join(5000);
            assertFalse(worker.isAlive());
        }
        return response[0];
    }

    /**
     * Minimal action: records its thread, logs its name and returns the result it was built with;
     * the tests override bluetoothCall or getTimeoutInMs to throw, stall or drop the link.
     */
    private class Step extends BluetoothAction {
        final String name;
        final BluetoothActionResult result;

        Step(String name, BluetoothActionResult result) {
            super(BluetoothTaskTest.this.device, 10f);
            this.name = name;
            this.result = result;
        }

        @Override
        public BluetoothActionResult bluetoothCall() throws Exception {
            workers.add(Thread.currentThread());
            log.add(name);
            return result;
        }
    }
}
