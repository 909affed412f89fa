/*
 * Decodes a message whose payload is a single device id, the unsigned byte at index 5.
 */
package com.garrafen.msign.desktop.message;

public class AddDevice extends Message {
    private final int deviceId;

    public AddDevice(byte[] buf) {
        super(buf);

        deviceId = buf[5] & 0xFF;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
