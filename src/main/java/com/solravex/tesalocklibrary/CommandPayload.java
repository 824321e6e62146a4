/*
 * Immutable holder pairing a command's name with a hex-string form and an optional raw byte form.
 * LockOpenAction reads the hex string and FirmwareWriteTask reads the bytes.
 */
package com.solravex.tesalocklibrary;

final class CommandPayload {
    private final String name;
    private final String hexString;
    private final byte[] data;

    CommandPayload(String name, String message, byte[] data) {
        this.hexString = message;
        this.data = data;
        this.name=name;
    }

    String getHexString() { return hexString; }

    byte[] getData() { return data; }

    /**
     * Null data means only the hex form was supplied.
     */
    boolean hasData() {
        return data != null;
    }

    public String getName(){
        return name;
    }
}
