/*
 * Asks for the device list and has no body. Its encoding is only the base header, a type byte plus
 * a 4-byte sequence number, and decoding reads nothing beyond that.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceEnumRequest extends SerialMessage {

    public DeviceEnumRequest(int seqNum) {
        super(SerialMessageType.DEVICEENUM_REQUEST, seqNum);
    }

    public DeviceEnumRequest(SerialMessageType type, InputStream in) throws IOException {
        super(type, in);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
    }
}
