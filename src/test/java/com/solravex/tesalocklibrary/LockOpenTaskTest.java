/*
 * Checks how the lock's answer to an open command is read, at two levels: the static
 * LockOpenTask.parseResponse on a two-byte answer, and a LockOpenAction fed notifications one at a
 * time through parseResult, which hands the finished LockOpenResponse to its ResultListener. A
 * third test checks that LockConnection.encryptKey, which waits for the lock's seed, lets its
 * thread end once that thread is interrupted.
 */
package com.solravex.tesalocklibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.bratevio.bluetoothlowenergy.ScannedDevice;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The lock's answer to an open command, in the layout LockOpenAction reads.
 */
@RunWith(RobolectricTestRunner.class)
public class LockOpenTaskTest {

    @Test
    public void shortAnswerGivesStateAndMessage() {
        // A first byte of 0 is expected to read as FAILED, and the second byte is read as the
        // LockMessage ordinal.
        LockOpenResponse response = LockOpenTask.parseResponse(new byte[]{0, (byte) LockOpenResponse.LockMessage.REJECTED_PERMISSION_LACK.ordinal()});

        assertEquals(LockOpenTask.OpenState.FAILED, response.getSource());
        assertEquals(LockOpenResponse.LockMessage.REJECTED_PERMISSION_LACK, response.getMessage());
    }

    @Test
    public void longAnswerCollectsItsOpeningData() {
        Context context = RuntimeEnvironment.getApplication();
        ScannedDevice device = new ScannedDevice(context, "00:11:22:33:44:55");
        LockOpenAction action = new LockOpenAction(new LockConnection(device), new CommandPayload("site", "00", null));
        action.setFirmwareRevision("0520");
        // The listener lives in an anonymous class, so the response is caught in a final holder
        // that the asserts read afterwards.
        final AtomicReference<LockOpenResponse> result = new AtomicReference<>();
        action.setResultListener(new LockOpenAction.ResultListener() {
            @Override
            public void onResult(LockOpenResponse response) {
                result.set(response);
            }
        });

        // Five bytes of opening data announced, sent in two notifications, the second one padded.
        assertEquals(BluetoothAction.BluetoothActionResult.PARTIAL_RESULT,
                action.parseResult(new byte[]{3, 0, 5, 1, (byte) LockOpenResponse.LockMessage.AUTHORIZED.ordinal()}));
        // Three of the five announced data bytes have arrived, so the action still waits for more.
        assertEquals(BluetoothAction.BluetoothActionResult.PARTIAL_RESULT, action.parseResult(new byte[]{10, 11, 12}));
        // The last two data bytes arrive with two zero bytes of padding; the extra data must hold
        // exactly the five announced bytes, 10 to 14, so the padding has to be dropped.
        assertEquals(BluetoothAction.BluetoothActionResult.COMPLETED, action.parseResult(new byte[]{13, 14, 0, 0}));

        assertEquals(LockOpenTask.OpenState.OPENED, result.get().getSource());
        assertEquals(LockOpenResponse.LockMessage.AUTHORIZED, result.get().getMessage());
        assertArrayEquals(new byte[]{10, 11, 12, 13, 14}, result.get().getExtraData());
    }

    @Test
    public void waitForTheSeedEndsWhenInterrupted() throws InterruptedException {
        final LockConnection connection = new LockConnection(new ScannedDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55"));
        Thread waiting = new Thread(() -> connection.encryptKey(new byte[16]));
        // A daemon thread, so that a thread ignoring the interrupt does not keep the test JVM
        // alive.
        waiting.setDaemon(true);
        waiting.start();
        // The interrupt may land before encryptKey starts waiting; the thread must still end,
        // because the interrupt flag stays set until a blocking call clears it.
        waiting.interrupt();
        // The two-second bound turns a thread stuck waiting into a failed assertion instead of a
        // hung test.
        waiting.join(2000);
        assertFalse(waiting.isAlive());
    }
}
