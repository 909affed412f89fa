package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Ping extends SerialMessage {

    public Ping(int seq) {
        super(SerialMessageType.PING, seq);
    }

    public Ping(SerialMessageType type, InputStream is) throws IOException {
        super(type, is);
    }

    public void write(OutputStream os) throws IOException {
        super.write(os);
    }
}
