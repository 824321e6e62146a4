/*
 * Base for an action that writes one value to a single characteristic of a single service. The
 * subclass supplies the bytes, and this class sends them through the device, reporting 50 and 100
 * percent around the write. It also adds the target to the required characteristics, so a connect
 * step can be given it. It defines fixed weights that subclasses use to turn their own steps into
 * a percentage.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import com.bratevio.bluetoothlowenergy.CharacteristicNotFoundException;
import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class ActionWriteCharacteristic extends BluetoothAction {

    public final UUID serviceUuid;
    public final UUID characteristicUuid;

    public OnCharacteristicNotFoundErrorListener notFoundErrorListener;

    /**
     * Holds whatever getValueToWrite last returned in bluetoothCall, null included.
     */
    public byte[] writtenValue;

    public ActionWriteCharacteristic(ScannedDevice device, UUID serviceUuid, UUID characteristicUuid) {
        // Default weight in the task's combined progress is 40.
        super(device, 40);
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public ActionWriteCharacteristic(ScannedDevice device, float actionWeight, UUID serviceUuid, UUID characteristicUuid) {
        super(device, actionWeight);
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public abstract byte[] getValueToWrite();
    /**
     * Hooks with empty bodies. onWriteCompleted runs only after a write that raised no
     * CharacteristicNotFoundException, and runLaunchProcedure is called by the notify-response
     * subclass before its first write.
     */
    public void onWriteCompleted() {}
    public void runLaunchProcedure() {}

    /**
     * The loop and notify-response subclasses return this when the characteristic is missing,
     * while this class's bluetoothCall returns FAILED in that case.
     */
    public BluetoothActionResult getActionResultAfterCharacteristicNotFound() {
        return BluetoothActionResult.FAILED;
    }

    public void handleCharacteristicNotFound(CharacteristicNotFoundException e) {
        if(this.notFoundErrorListener != null) this.notFoundErrorListener.OnCharacteristicNotFound();

        e.printStackTrace();
    }

    @Override
    public BluetoothActionResult bluetoothCall() throws Exception {
        BluetoothActionResult result = BluetoothActionResult.COMPLETED;

        writtenValue  = this.getValueToWrite();

        // A null value means nothing to send: no progress is reported, onWriteCompleted is skipped
        // and the result is still COMPLETED.
        if (writtenValue != null) {
            reportProgress(50);

            try {
                device.sendWriteCharacteristicRequest(serviceUuid, characteristicUuid, writtenValue);

            } catch (CharacteristicNotFoundException e) {
                handleCharacteristicNotFound(e);
                return BluetoothActionResult.FAILED;
            }

            reportProgress(100);

            onWriteCompleted();
        }

        return result;
    }


    @Override
    public HashMap<UUID, List<UUID>> getRequiredCharacteristics() {
        // Adds the write target to the parent's map, reusing the service's list if present and
        // skipping a characteristic already listed, so repeated calls add no duplicates.
        HashMap<UUID, List<UUID>> requiredCharacteristics = super.getRequiredCharacteristics();
        List<UUID> characteristics = new ArrayList<>();
        if (requiredCharacteristics.containsKey(serviceUuid))
            characteristics = requiredCharacteristics.get(serviceUuid);
        if (!characteristics.contains(characteristicUuid))
            characteristics.add(characteristicUuid);
        requiredCharacteristics.put(serviceUuid, characteristics);
        return requiredCharacteristics;
    }

    public interface OnCharacteristicNotFoundErrorListener{
        void OnCharacteristicNotFound();
    }

    public void setOnCharacteristicNotFoundErrorListener(OnCharacteristicNotFoundErrorListener listener){
        this.notFoundErrorListener = listener;
    }

    public int getLaunchWeight(){
        return 30;
    }
    public double getWeightAfterCMD() {
        return 30;
    }
    public int getCompletedCommandWeight() {
        return 30;
    }

    public int getLaunchedFirstCommandWeight(){
        return 66;
    }
    public double getTotalCMDWeight(){
        return getWeightAfterCMD();
    }
    /**
     * With the defaults this is 30 + 66 + 30 + 30 = 156; subclasses divide their accumulated
     * weights by it to get a percentage.
     */
    public double getTotalWeight(){
        return getLaunchWeight()
                + getLaunchedFirstCommandWeight()
                + getCompletedCommandWeight()
                + getTotalCMDWeight();
    }
}
