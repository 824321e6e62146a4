/*
 * Reads the current values of a device's GATT characteristics, optionally only those listed in a
 * service-to-characteristics filter. bluetoothCall walks the device's cached service map. For each
 * matching characteristic it reads all descriptors, then reads the value itself if the
 * characteristic is readable, using blocking calls and passing each value to an optional listener.
 * Progress is spread evenly over services, then over the characteristics within each service.
 * getRequiredCharacteristics adds the filter entries to what the base class requires.
 */
package com.bratevio.bluetoothlowenergy.tasks;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.bratevio.bluetoothlowenergy.GeoBluetoothCharacteristic;
import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ActionReadCharacteristics extends BluetoothAction {

    private final static TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Maps a service UUID to the characteristic UUIDs to read; null means every characteristic is
     * read.
     */
    public final HashMap<UUID, List<UUID>> characteristicFilter;

    public float progress;

    public OnCharacteristicReadListener characteristicReadListener;

    public ActionReadCharacteristics(ScannedDevice device){
        super(device, 80f- 40f);
        characteristicFilter = null;
    }

    public ActionReadCharacteristics(ScannedDevice device, HashMap<UUID, List<UUID>> filter){
        super(device, 80f- 40f);
        characteristicFilter = filter;
    }

    /**
     * Convenience form that builds a filter with one service and one characteristic.
     */
    public ActionReadCharacteristics(ScannedDevice device, UUID serviceFilter, UUID characteristicsFilter){
        super(device, 80f- 40f);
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

                boolean readCharacteristic = true;

                UUID characteristicKey = entryCharacteristic.getKey();

                // Both keys must match: a characteristic is read only when its service is in the
                // filter and that service's list contains it.
                if(characteristicFilter != null) {
                    readCharacteristic = characteristicFilter.containsKey(serviceKey)
                            && characteristicFilter.get(serviceKey).contains(characteristicKey);
                }

                if(readCharacteristic) {
                    GeoBluetoothCharacteristic characteristic = entryCharacteristic.getValue();


                    // Descriptors are read first, each waiting for completion, before the value
                    // read below.
                    for(BluetoothGattDescriptor descriptor : characteristic.getCharacteristic().getDescriptors()){
                        device.readDescriptorSync(serviceKey, characteristic, descriptor);
                    }


                    // Characteristics without the READ property skip the value read, but their
                    // descriptors were still read above.
                    if ((characteristic.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                        device.readCharacteristicSync(serviceKey, characteristic);

                        if(characteristicReadListener != null)
                            characteristicReadListener.onCharacteristicRead(serviceKey, characteristic.getUUID(), characteristic.getCharacteristic().getValue());

                    }
                }

                // Each service gets an equal share of the 40-point range, split evenly over its
                // characteristics, and filtered-out characteristics still advance it. Example:
                // with two services holding 4 and 1 characteristics, the steps are 40/4/2 = 5 and
                // 40/1/2 = 20, so progress reaches 20 and then 40. A service with no
                // characteristics never enters this loop, so there is no division by zero.
                float progressStep =  ((80f - 40f)/ totalCharacteristics / totalServices);
                progress = progress +  progressStep;
                // The clamp keeps float rounding from pushing the sum past the range.
                if(progress > 80f - 40f)
                    progress = 80f - 40f;
                // Scales progress to a 0-100 percentage: 20 of 40 reports 50.
                reportProgress(Math.round((progress/((80f- 40f)))* 100f));

            }

        }

        return BluetoothActionResult.COMPLETED;
    }

    public void setOnCharacteristicReadListener(OnCharacteristicReadListener listener){
        characteristicReadListener = listener;
    }

    @Override
    public HashMap<UUID, List<UUID>> getRequiredCharacteristics(){
        // Starts from the base class's map and merges the filter into it.
        HashMap<UUID, List<UUID>> requiredCharacteristics = super.getRequiredCharacteristics();

        // No filter means every characteristic is read, so nothing extra is required
        if(characteristicFilter == null)
            return requiredCharacteristics;

        for(UUID serviceId : characteristicFilter.keySet()){
            List<UUID> characteristics = new ArrayList<UUID>();;
            // An existing list for the service is extended in place, so the base map's list gains
            // the new ids; ids already present are not added again.
            if(requiredCharacteristics.containsKey(serviceId)){
                characteristics = requiredCharacteristics.get(serviceId);
            }
            for(UUID characteristicId : characteristicFilter.get(serviceId)){
                if(!characteristics.contains(characteristicId))
                    characteristics.add(characteristicId);
            }

            requiredCharacteristics.put(serviceId, characteristics);
        }

        return requiredCharacteristics;
    }

    public interface OnCharacteristicReadListener{
        void onCharacteristicRead(UUID serviceId, UUID characteristicId, byte[] value);
    }
}
