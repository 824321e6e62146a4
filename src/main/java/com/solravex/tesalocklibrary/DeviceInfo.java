/*
 * Value object for one lock: name, signal strength and address. The values are taken either from a
 * LockConnection or given directly, and only the address has a getter here.
 */
package com.solravex.tesalocklibrary;

/**
 * Información de un dispositivo
 */
final class DeviceInfo {
    private final String name;
    private       int rssi;
    private final String address;

    /**
     * Copies the connection's values at this moment; later changes on the connection do not show
     * up here.
     */
    DeviceInfo(LockConnection conn){
        this.name = conn.getLockName();
        this.rssi = conn.getRssi();
        this.address = conn.getAddress();
    }

    DeviceInfo(String address, String name, int rssi){
        this.name    = name;
        this.rssi    = rssi;
        this.address = address;
    }

    String getAddress() {
        return address;
    }
}
