package gr.galrilix.harmonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bratevio.bluetoothlowenergy.R;
import com.bratevio.bluetoothlowenergy.ScannedDevice;
import com.bratevio.bluetoothlowenergy.UI.BLEScannedDeviceAdapter;
import com.solravex.tesalocklibrary.TESALockLib;
import com.solravex.tesalocklibrary.TesaLockUpdateLib;

import example.DartSide;
import gr.galrilix.tesalocksplugin.TessaLocksPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import standin.lock.StandInLock;
import standin.webservice.LockWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The Bluetooth jobs besides openDoor, and the library calls the caller check refuses for this app. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    private LockWebService service;
    /**
     * The locks installed from the default data file; the row test takes the first one's address.
     */
    private List<StandInLock> locks;

    @Before
    public void setUp() throws Exception {
        OpenDoorTest.freshLibrary();
        service = new LockWebService().start();
        System.setProperty("tesalock.baseUrl", service.getBaseUrl());
        locks = StandInLock.install(RuntimeEnvironment.getApplication(), new File(LockWebService.DEFAULT_DATA_FILE));
    }

    @After
    public void tearDown() {
        StandInLock.uninstall();
        service.stop();
        // Cleared so that a stopped service's address does not carry into later tests.
        System.clearProperty("tesalock.baseUrl");
    }

    /** Each refused call logs one "Access denied" line. */
    private static void assertRefusals(int count) {
        List<ShadowLog.LogItem> refusals = ShadowLog.getLogsForTag("TESALockLib ERROR");
        // An exact count, so an extra refusal fails the test just as a missing one does.
        assertEquals(count, refusals.size());
        for (ShadowLog.LogItem refusal : refusals) {
            // The log message doubles as the failure message, showing which logged line broke the
            // rule.
            assertTrue(refusal.msg, refusal.msg.startsWith("Access denied to method "));
        }
    }

    @Test
    public void startAndStopScanningReplyTrueAndAreRefused() throws Exception {
        MethodChannel channel = DartSide.launch();
        // Both scanning calls still reply true although the library refuses them; only the two
        // logged refusals show it.
        assertEquals("true", DartSide.call(channel, "startScanning", null));
        assertEquals("true", DartSide.call(channel, "stopScanning", null));
        assertRefusals(2);
    }

    @Test
    public void checkBluetoothAsksToTurnItOnWhenOff() throws Exception {
        MethodChannel channel = DartSide.launch();
        assertEquals("true", DartSide.call(channel, "checkBluetooth", null));
        StandInLock.setBluetoothEnabled(false);
        assertEquals("false", DartSide.call(channel, "checkBluetooth", null));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** Records the activities it is asked to start. */
    public static class RecordingActivity extends Activity {
        /**
         * Holds only the last intent; null until something is started.
         */
        Intent started;

        @Override
        public void startActivity(Intent intent) {
            started = intent;
        }
    }

    @Test
    public void checkBluetoothAsksFromTheActivityReattachedAfterAConfigChange() throws Exception {
        RecordingActivity before = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        RecordingActivity after = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(before);
        TessaLocksPlugin plugin = new TessaLocksPlugin();
        engine.getPlugins().add(plugin);
        engine.getPlugins().attachToActivity(before);
        // The plugin first sees before, then is detached for a configuration change and reattached
        // through a binding that yields after.
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(() -> after);
        StandInLock.setBluetoothEnabled(false);
        assertEquals("false", DartSide.call(new MethodChannel(engine.getDartExecutor(), "TessaLocksPlugin"), "checkBluetooth", null));
        // The enable request must come from the reattached activity; the detached one must have
        // started nothing.
        assertNull(before.started);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, after.started.getAction());
    }

    @Test
    public void scannedDeviceRowShowsAddressOrMappedNameAndRssi() {
        Context context = RuntimeEnvironment.getApplication();
        String address = locks.get(0).getAddress();
        BluetoothAdapter bluetooth = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BLEScannedDeviceAdapter adapter = new BLEScannedDeviceAdapter(context);
        adapter.updateItem(new ScannedDevice(bluetooth.getRemoteDevice(address), -58, new byte[0]));
        FrameLayout parent = new FrameLayout(context);
        // A null convertView makes the adapter inflate a new row; no name is mapped yet, so the
        // address is shown.
        View row = adapter.getView(0, null, parent);
        assertEquals(address, ((TextView) row.findViewById(R.id.macText)).getText().toString());
        assertEquals("-58", ((TextView) row.findViewById(R.id.rssiText)).getText().toString());
        // With a name mapped for the address, the same position now shows the name instead.
        adapter.setMacToNameHashMap(new HashMap<>(Collections.singletonMap(address, "Main Entrance")));
        row = adapter.getView(0, null, parent);
        assertEquals("Main Entrance", ((TextView) row.findViewById(R.id.macText)).getText().toString());
        // The named device's row reused for a device the name map lacks
        adapter.updateItem(new ScannedDevice(context, "AA:BB:CC:00:00:11"));
        // Passing the old row as convertView checks that the reused view's name text is replaced
        // by the second device's address, at position 1 where updateItem added it.
        assertEquals("AA:BB:CC:00:00:11", ((TextView) adapter.getView(1, row, parent).findViewById(R.id.macText)).getText().toString());
    }

    @Test
    public void updateCallsAreRefusedForThisApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the storage permission the package lookups get as far as the caller check.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Four update calls, each refused: areDoorsInRange answers false,
        // getCardsWithUpdateCredentials null, updateDoor nothing and getFolders an empty list, so
        // for updateDoor the log is the only sign.
        assertFalse(TESALockLib.getInstance(activity).areDoorsInRange(activity));
        assertNull(TESALockLib.getCardsWithUpdateCredentials(activity));
        TESALockLib.getInstance(activity).updateDoor(activity, null, null, null, null, null);
        assertTrue(TesaLockUpdateLib.getFolders(activity).isEmpty());
        assertRefusals(4);
    }
}
