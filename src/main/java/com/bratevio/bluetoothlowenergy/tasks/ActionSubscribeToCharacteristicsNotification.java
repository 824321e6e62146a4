/*
 * Subscribes to notifications on characteristics the device already lists in its GATT content. It
 * covers either a chosen set keyed by service or, when the map is null, every characteristic
 * found. For each match it first reads every descriptor and then asks the device to subscribe. A
 * progress value climbs to 20 over the whole walk and is reported as a percentage of that.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import android.bluetooth.BluetoothGattDescriptor;

import com.bratevio.bluetoothlowenergy.GeoBluetoothCharacteristic;
import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ActionSubscribeToCharacteristicsNotification extends BluetoothAction {

    /**
     * If no characteristics are set, all available notifications will be subscribed
     */
    public final HashMap<UUID, List<UUID>> characteristicsToSubscribe;
    private static final TimeUnit DEFAULT_TIME_OUT_UNITS_FOR_THIS_BLUETOOTH_ACTION = TimeUnit.SECONDS;

    /**
     * Reset to 0 at the start of each bluetoothCall and capped at 20.
     */
    public float progress;

    /**
     * The map is stored as passed, not copied. Each constructor gives the action a weight of 20 in
     * the task's combined progress.
     */
    public ActionSubscribeToCharacteristicsNotification(ScannedDevice device, HashMap<UUID, List<UUID>> characteristics) {
        super(device, 20);

        this.characteristicsToSubscribe = characteristics;
    }

    public ActionSubscribeToCharacteristicsNotification(ScannedDevice device, UUID serviceId, UUID characteristicId) {
        super(device, 20);
        this.characteristicsToSubscribe = new HashMap<>();
        List<UUID> characteristics = new ArrayList<>();
        characteristics.add(characteristicId);
        this.characteristicsToSubscribe.put(serviceId, characteristics);
    }

    public ActionSubscribeToCharacteristicsNotification(ScannedDevice device) {
        super(device, 20);
        this.characteristicsToSubscribe = null;
    }


    @Override
    public BluetoothActionResult bluetoothCall() throws Exception {
        BluetoothActionResult result = BluetoothActionResult.COMPLETED ;

        // With no services both loops are skipped, so no division by this count happens and
        // COMPLETED is returned with nothing reported.
        int totalServices = device.getGattContent().size();
        progress = 0;

        for (Map.Entry<UUID, HashMap<UUID, GeoBluetoothCharacteristic>> entry : device
                .getGattContent().entrySet()) {
            final UUID serviceId = entry.getKey();
            HashMap<UUID, GeoBluetoothCharacteristic> service = entry.getValue();
            float totalCharacteristicsPerService = service.size();
            for (Map.Entry<UUID, GeoBluetoothCharacteristic> characteristicEntry : service
                    .entrySet()) {
                UUID characteristicId = characteristicEntry.getKey();
                // Matches when no filter was given, or when the filter has this service and its
                // list holds this characteristic.
                boolean subscribeToThisCharacteristic = (characteristicsToSubscribe == null)
                        || (characteristicsToSubscribe
                        .containsKey(serviceId)
                        && characteristicsToSubscribe
                        .get(serviceId).contains(
                                characteristicId));

                if(subscribeToThisCharacteristic) {
                    GeoBluetoothCharacteristic characteristic = characteristicEntry.getValue();
                    for (BluetoothGattDescriptor bluetoothGattDescriptor : characteristic.getCharacteristic().getDescriptors()) {

                        // Every descriptor of the characteristic is read, one at a time, before
                        // its subscription is requested.
                        device.readDescriptorSync(serviceId, characteristic, bluetoothGattDescriptor);
                    }
                    device.subscribeToCharacteristicNotification(serviceId, characteristic);
                }

                // Every characteristic, matched or not, moves progress by 20 / (its service's
                // characteristic count) / (service count), so each service adds an equal share.
                // With two services of four and one characteristics, the steps are 2.5 four times
                // (10, reported as 50) and then 10 (20, reported as 100).
                float totalProgress = 20;
                float progressPerCharacteristic = totalProgress / totalCharacteristicsPerService;
                float progressStep = progressPerCharacteristic / totalServices;
                progress += progressStep;
                // Float rounding can push the sum slightly past 20; the cap keeps the reported
                // percentage at 100 at most.
                if(progress > totalProgress){
                    progress = totalProgress;
                }
                reportProgress(Math.round((progress/totalProgress)*100));
            }
        }

        return result;
    }

}
