/*
 * Request for the device list; it has no payload, so the size passed to Message is 0.
 */
package com.garrafen.msign.desktop.message;

public class ListDeviceRequest extends Message {
    public ListDeviceRequest() {
        super(MESSAGE_TYPE_LIST_DEVICE_REQUEST, 0);
    }

    public ListDeviceRequest(byte[] buf) {
        super(buf);
    }
}
