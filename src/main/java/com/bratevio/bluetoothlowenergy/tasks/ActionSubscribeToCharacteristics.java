/*
 * Subscribes to a device's GATT characteristics, optionally only those named in a
 * service-to-characteristics filter. bluetoothCall walks the device's cached service map. For each
 * matching characteristic it reads every descriptor synchronously, then calls
 * subscribeToCharacteristic. Progress covers a 20-point range split evenly over services, then
 * over each service's characteristics, and is reported as a 0-100 percentage.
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

public class ActionSubscribeToCharacteristics extends BluetoothAction {

    private final static TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Maps a service UUID to characteristic UUIDs; null subscribes to every characteristic.
     */
    public final HashMap<UUID, List<UUID>> characteristicFilter;

    public float progress;

    public ActionSubscribeToCharacteristics(ScannedDevice device){
        super(device, 60f- 40f);
        characteristicFilter = null;
    }

    public ActionSubscribeToCharacteristics(ScannedDevice device, HashMap<UUID, List<UUID>> filter){
        super(device, 60f- 40f);
        characteristicFilter = filter;
    }

    public ActionSubscribeToCharacteristics(ScannedDevice device, UUID serviceFilter, UUID characteristicsFilter){
        super(device, 60f- 40f);
        characteristicFilter = new HashMap<UUID, List<UUID>>();

        List<UUID> characteristics = new ArrayList<UUID>();
        characteristics.add(characteristicsFilter);
        characteristicFilter.put(serviceFilter, characteristics);

    }


    @Override
    public BluetoothActionResult bluetoothCall() throws Exception {
        int totalServices = device.getGattContent().size();
        progress = 0;
        for(Map.Entry<UUID, HashMap<UUID, GeoBluetoothCharacteristic>> entryService : device.getGattContent().entrySet()){
            UUID serviceKey = entryService.getKey();
            HashMap<UUID, GeoBluetoothCharacteristic> serviceCharacteristics = entryService.getValue();

            float totalCharacteristics = serviceCharacteristics.size();

            for(Map.Entry<UUID, GeoBluetoothCharacteristic> entryCharacteristic : serviceCharacteristics.entrySet()){

                boolean subscribeToCharacteristic = true;

                UUID characteristicKey = entryCharacteristic.getKey();


                // A characteristic passes only if its service is a key and that service's list
                // contains it.
                if(characteristicFilter != null) {
                    subscribeToCharacteristic = characteristicFilter.containsKey(serviceKey)
                            && characteristicFilter.get(serviceKey).contains(characteristicKey);
                }

                if(subscribeToCharacteristic) {

                    GeoBluetoothCharacteristic characteristic = entryCharacteristic.getValue();

                    // Descriptors are read one at a time, each call waiting, before the
                    // subscription is made.
                    for(BluetoothGattDescriptor descriptor : characteristic.getCharacteristic().getDescriptors()){
                        device.readDescriptorSync(serviceKey, characteristic, descriptor);
                    }

                    // No property check is made here; every matching characteristic is passed to
                    // subscribeToCharacteristic.
                    device.subscribeToCharacteristic(serviceKey, characteristic);

                }

                // Example: one service with 4 characteristics gives steps of 20/4/1 = 5, so the
                // reports run 25, 50, 75, 100. Skipped characteristics still take a step.
                float progressStep =  ((60f - 40f)/ totalCharacteristics / totalServices);
                progress = progress +  progressStep;
                // The clamp keeps float drift from pushing progress above the range.
                if(progress > 60f - 40f)
                    progress = 60f - 40f;
                reportProgress(Math.round((progress/((60f- 40f)))* 100f));

            }

        }


        return BluetoothActionResult.COMPLETED;
    }

}
