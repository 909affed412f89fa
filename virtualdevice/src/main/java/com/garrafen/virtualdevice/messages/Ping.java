/*
 * Liveness probe with no body. On the wire it is only the type byte and the little-endian sequence
 * number from the base class.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Ping extends SerialMessage {

    public Ping(int seqNum) {
        super(SerialMessageType.PING, seqNum);
    }

    public Ping(SerialMessageType type, InputStream in) throws IOException {
        super(type, in);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
    }
}
