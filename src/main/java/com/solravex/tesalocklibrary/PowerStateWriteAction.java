/*
 * Writes a one-byte power command to a fixed characteristic. The constructor is private, so only
 * the two factories create these actions, with byte 0 for reset and byte 3 for shutdown. After the
 * write, a short pause runs before an optional completion listener is told.
 */
package com.solravex.tesalocklibrary;

import com.bratevio.bluetoothlowenergy.ScannedDevice;
import com.bratevio.bluetoothlowenergy.tasks.ActionWriteCharacteristic;

import java.util.UUID;

final class PowerStateWriteAction extends ActionWriteCharacteristic {
    private static final UUID SERVICE_UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    private final byte[] valueToWrite;
    private OnCompleteListener completeListener;

    private PowerStateWriteAction(ScannedDevice device, byte[] valueToWrite) {
        super(device,SERVICE_UUID,CHARACTERISTIC_UUID);
        this.valueToWrite = valueToWrite;
    }

    static PowerStateWriteAction createResetAction(ScannedDevice device) {
        return new PowerStateWriteAction(device, new byte[] { 0 });
    }

    static PowerStateWriteAction createShutdownAction(ScannedDevice device) { return new PowerStateWriteAction(device, new byte[] { 3 }); }

    /**
     * A disabled action stays in the list but is marked to be skipped.
     */
    void setEnabled(boolean isEnabled) {
        setSkipAction(!isEnabled);
    }

    @Override
    public byte[] getValueToWrite() {
        return valueToWrite;
    }

    @Override
    public void afterBluetoothCall() {
        // Waits half a second after the write before calling the listener. An interrupt only ends
        // the wait early; the listener is still called.
        try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
        if (completeListener != null) completeListener.onComplete();
    }

    public void setCompleteListener(OnCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    interface OnCompleteListener {
        void onComplete();
    }
}
