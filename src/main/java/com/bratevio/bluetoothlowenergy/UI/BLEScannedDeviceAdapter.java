/*
 * Backs a list view with scanned Bluetooth devices, one row per MAC address, each showing a label
 * and the RSSI. Scan results come in through updateItem. It refreshes the RSSI of the row with the
 * same address, or appends a new row, and then asks attached views to redraw. getView builds each
 * row from the devices list. When a map has been supplied through setMacToNameHashMap, a row shows
 * the mapped name instead of the raw address.
 */
package com.bratevio.bluetoothlowenergy.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratevio.bluetoothlowenergy.R;
import com.bratevio.bluetoothlowenergy.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;

public class BLEScannedDeviceAdapter extends BaseAdapter{

    /**
     * Holds one entry per address, in order of first sighting, as long as entries are added
     * through updateItem; direct additions to this public list skip the address check.
     */
    public final ArrayList<ScannedDevice> devices;
    /**
     * Stays null until set, and while it is null every row shows the address.
     */
    public HashMap<String, String> macToNameHashMap = null;
    public Context context;

    public BLEScannedDeviceAdapter(Context context){
        this.context = context;
        devices = new ArrayList<ScannedDevice>();
    }
    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public ScannedDevice getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ScannedDevice device = getItem(i);

        // A recycled row is reused as it is; only a fresh row is inflated, without attaching it to
        // the parent, because the list attaches it itself.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.scanned_device_row, viewGroup, false);
        }

        TextView tv = view.findViewById(R.id.macText);


        // Addresses missing from the map fall back to showing the address text.
        if(macToNameHashMap != null){
            String address = device.getBluetoothDevice().getAddress();
            if(macToNameHashMap.containsKey(address))
                tv.setText(macToNameHashMap.get(address));
            else
                tv.setText(address);
        }
        else{
            tv.setText(device.getBluetoothDevice().getAddress());
        }

        tv = view.findViewById(R.id.rssiText);
        // Concatenating with an empty string turns the int RSSI into text; passing the int
        // straight to setText would make TextView treat it as a resource id.
        tv.setText(device.getRssi()+"");

        return view;
    }

    public void setMacToNameHashMap(HashMap<String, String> macToNameHashMap) {
        this.macToNameHashMap = macToNameHashMap;
    }

    public void updateItem(ScannedDevice device){
        ScannedDevice existing = null;
        for(ScannedDevice listedDevice : devices){
            // Devices are matched by address, not by object identity, so a new scan result for a
            // known device updates the existing entry.
            if(listedDevice.getBluetoothDevice().getAddress().equals(device.getBluetoothDevice().getAddress())) {
                existing = listedDevice;
                break;
            }
        }

        if(existing != null){
            // Only the RSSI is copied over; the stored entry keeps its other fields.
            existing.setRssi(device.getRssi());
        }
        else{
            devices.add(device);
        }



        notifyDataSetChanged();
    }

}
