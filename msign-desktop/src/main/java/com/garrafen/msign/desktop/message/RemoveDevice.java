/*
 * Parses a received frame whose device id is the payload byte at offset 5, read unsigned.
 */
package com.garrafen.msign.desktop.message;

public class RemoveDevice extends Message {
    private final int deviceId;

    public RemoveDevice(byte[] data) {
        super(data);

        this.deviceId = data[5] & 0xFF;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
