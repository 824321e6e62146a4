/*
 * Writes an encrypted OTA key to the lock and interprets the one-byte notification reply. Before
 * writing, it compares the lock's firmware revision with the target version. If the lock is newer,
 * it encrypts a zero-filled buffer of the same length instead and flags an invalid version.
 * parseResult turns the reply into COMPLETED or FAILED, and reports SUCCESS, AUTHENTICATION_FAILED
 * or INVALID_VERSION to an optional listener.
 */
package com.solravex.tesalocklibrary;

import com.bratevio.bluetoothlowenergy.tasks.ActionWriteCharacteristicWithNotifyResponse;

import java.util.ArrayList;

final class BluetoothActionWriteOTAKey extends ActionWriteCharacteristicWithNotifyResponse {

    private OnAuthenticationResponseListener authenticationListener;

    /**
     * Set only inside getValueToWrite, so the INVALID_VERSION report in parseResult depends on the
     * write having been prepared first.
     */
    private boolean invalidVersion = false;

    static public interface OnAuthenticationResponseListener {
        public enum RESP {
            SUCCESS,
            AUTHENTICATION_FAILED,
            INVALID_VERSION
        }
        void onAuthenticationResponse(RESP result);
    }

    private final String version;
    BluetoothActionWriteOTAKey(LockConnection connection, byte[] key, String version) {
        super(connection.getDevice(), LockConnection.serviceUuid, LockConnection.eventCharUuid, LockConnection.serviceUuid, LockConnection.authCharUuid);
        lock = connection;
        this.key = key;
        this.version = version;
    }

    private LockConnection lock;
    private byte key[];

    static final ArrayList<byte[]> pendingBlocks = new ArrayList<>();

    @Override
    public byte[] getValueToWrite() {

        // String compareTo is lexicographic, so versions must share a width. For example, "0510"
        // against "0520" gives a negative result and the real key is sent, while "0530" takes the
        // else branch. A missing revision also sends the real key.
        if (lock != null && (lock.getFirmwareRevision() == null || lock.getFirmwareRevision().compareTo(version) <=0 )) {
            return lock.encryptOta(key);
        } else {
            invalidVersion = true;
            return lock.encryptOta(new byte[key.length]);
        }
    }

    @Override
    public BluetoothActionResult parseResult(byte[] value) {
        BluetoothActionResult result = BluetoothActionResult.FAILED;
        boolean valid = false;
        // Only a single byte of 0x01 counts as success. An empty reply, a longer reply or any
        // other byte yields FAILED.
        if (value.length == 1) {
            if (value[0] == (byte)0x01) {
                result = BluetoothActionResult.COMPLETED;
                valid = true;
            }
        }

        // The half-second pause blocks the calling thread, and only after a successful reply,
        // before the listener is told.
        if (valid) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // INVALID_VERSION takes precedence over the device's reply. Even a 0x01 reply, which still
        // returns COMPLETED, is reported as INVALID_VERSION once a zero buffer was written.
        if (authenticationListener != null) {
            authenticationListener.onAuthenticationResponse(
                    invalidVersion ?
                            OnAuthenticationResponseListener.RESP.INVALID_VERSION :
                            (valid ? OnAuthenticationResponseListener.RESP.SUCCESS : OnAuthenticationResponseListener.RESP.AUTHENTICATION_FAILED));
        }
        return result;
    }

    /**
     * A missing characteristic does not fail the action. BluetoothTaskLockUpdate uses the
     * not-found listener to enable a reset step instead.
     */
    @Override
    public BluetoothActionResult getActionResultAfterCharacteristicNotFound() {
        return BluetoothActionResult.COMPLETED;
    }

    public void setAuthenticationListener(OnAuthenticationResponseListener listener) {
        authenticationListener = listener;
    }
}
