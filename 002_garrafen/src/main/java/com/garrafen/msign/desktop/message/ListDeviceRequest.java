package com.garrafen.msign.desktop.message;

public class ListDeviceRequest extends Message {
    public ListDeviceRequest() {
        super(8, 0);
    }

    public ListDeviceRequest(byte[] buf) {
        super(buf);
    }
}
