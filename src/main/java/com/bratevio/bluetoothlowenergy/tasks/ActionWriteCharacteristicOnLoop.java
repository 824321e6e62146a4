/*
 * Writes a value split into packets, one write per packet in index order, instead of a single
 * value. The subclass says how many packets fit the device's MTU and builds each one by index.
 * Each write waits up to 10 seconds: a missing characteristic ends the action through the parent's
 * handlers, and a timeout disconnects and returns TIMED_OUT.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import com.bratevio.bluetoothlowenergy.CharacteristicNotFoundException;
import com.bratevio.bluetoothlowenergy.CharacteristicWriteTimeoutException;
import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.UUID;

public abstract class ActionWriteCharacteristicOnLoop extends ActionWriteCharacteristic{

    public ActionWriteCharacteristicOnLoop(ScannedDevice device, UUID serviceUuid, UUID characteristicUuid) {
        super(device, serviceUuid, characteristicUuid);
    }

    public ActionWriteCharacteristicOnLoop(ScannedDevice device, float actionWeight, UUID serviceUuid, UUID characteristicUuid) {
        super(device, actionWeight, serviceUuid, characteristicUuid);
    }

    public abstract int getTotalAmountOfPackets(int MTU);

    public abstract byte[] getPacket(int packetNumber, int MTU);

    @Override
    public final byte[] getValueToWrite() {
        return null;
    }

    @Override
    public final BluetoothActionResult bluetoothCall() throws Exception {
        final int MTU = device.getMTU();
        final int totalAmountOfPackets = getTotalAmountOfPackets(MTU);
        final double proportionalWeightPerPacket = getTotalWeight() / totalAmountOfPackets;

        for(int iteration = 0; iteration < totalAmountOfPackets; iteration++) {
            // Reports the share of packets sent before this one: with 4 packets this gives 0, 25,
            // 50 and 75, then 100 after the loop. With zero packets nothing is written and only
            // 100 is reported.
            reportProgress((int) Math.floor((iteration * proportionalWeightPerPacket/getTotalWeight())*100));
            try {
                device.sendWriteCharacteristicRequestWithTimeout(serviceUuid, characteristicUuid, getPacket(iteration, MTU),10000);
            } catch (CharacteristicNotFoundException e) {
                handleCharacteristicNotFound(e);
                return getActionResultAfterCharacteristicNotFound();
            } catch (CharacteristicWriteTimeoutException e) {
                device.disconnect();
                return BluetoothActionResult.TIMED_OUT;
            }
        }

        reportProgress(100);

        return BluetoothActionResult.COMPLETED;
    }

    @Override
    public int getTimeoutInMs() {
        // Integer.MAX_VALUE makes BluetoothTask wait for this action with no overall limit; only
        // the per-packet 10-second timeout applies.
        return Integer.MAX_VALUE;
    }
}
