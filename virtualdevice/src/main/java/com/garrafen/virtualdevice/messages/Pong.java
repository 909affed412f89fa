/*
 * Reply to a ping with no body. It is encoded and decoded purely through the base header of type
 * byte and sequence number.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Pong extends SerialMessage {

    public Pong(int seqNum) {
        super(SerialMessageType.PONG, seqNum);
    }

    public Pong(SerialMessageType type, InputStream in) throws IOException {
        super(type, in);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
    }
}
