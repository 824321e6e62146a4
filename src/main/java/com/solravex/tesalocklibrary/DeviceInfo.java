package com.solravex.tesalocklibrary;

/**
 * Información de un dispositivo
 */
final class DeviceInfo {
    private final String title;
    private       int code;
    private final String address;

    DeviceInfo(LockConnection conn){
        this.title = conn.getLockName();
        this.code = conn.getRssi();
        this.address = conn.getAddress2();
    }

    DeviceInfo(String address, String title, int code){
        this.title   = title;
        this.code    = code;
        this.address = address;
    }

    String getAddress() {
        return address;
    }
}
